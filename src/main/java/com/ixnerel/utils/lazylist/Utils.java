package com.ixnerel.utils.lazylist;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies until end of stream; any exception, including a failed read or write, ends the copy
     * silently, so the output may be partial. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size=1024;
        try {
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
        } catch(Exception ignored) {
        }
    }
}
