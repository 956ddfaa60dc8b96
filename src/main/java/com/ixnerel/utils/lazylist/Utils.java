package com.ixnerel.utils.lazylist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies until end of stream; a failed read or write ends the copy with its IOException, so
     * the caller can tell a partial output from a whole one. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        while(true) {
            //read bytes from the input stream
            int count=is.read(bytes, 0, buffer_size);
            // read returns -1 only at end of stream; a count of 0 just loops again.
            if(count==-1)
                break;
            //write bytes to the output stream
            os.write(bytes, 0, count);
        }
    }
}
