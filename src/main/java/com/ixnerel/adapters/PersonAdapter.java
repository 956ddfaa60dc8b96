/*
 * Lists clients by name, with an avatar fetched through an ImageLoader from a remote path built
 * from the client's avatar value. The constructor creates its own BitmapCacher and ImageLoader
 * from the given Context.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.models.Client;
import com.ixnerel.utils.lazylist.ImageLoader;

import java.util.ArrayList;

public class PersonAdapter extends BaseAdapter {

    private final ArrayList<Client> persons;
    private final BitmapCacher cache;
    private Context context;
    public ImageLoader imageLoader;

    public PersonAdapter(Context c, ArrayList<Client> persons) {
        this.context = c;
        this.persons = persons;
        this.cache = new BitmapCacher(c);
        imageLoader = new ImageLoader(c);
    }


    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the Client.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        Client person = persons.get(position);

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.person_item, null);
        }

        ImageView avatar =  (ImageView) convertView.findViewById(R.id.avatar);
        // Only a non-null, non-empty avatar value triggers a load; otherwise the ImageView is
        // cleared, so a recycled row does not keep another client's avatar.
        if (person.avatar != null && person.avatar.compareTo("") != 0) {
            // The avatar value is appended to the base path in the string resource avatar_url to
            // form the address handed to DisplayImage.
            imageLoader.DisplayImage(context.getString(R.string.avatar_url) + person.avatar, avatar);
        } else {
            avatar.setImageDrawable(null);
        }

        TextView name =  (TextView) convertView.findViewById(R.id.name);
        name.setText(person.name);

        return convertView;
    }
}
