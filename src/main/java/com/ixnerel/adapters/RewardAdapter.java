/*
 * Displays rewards with name, owned count, point cost and picture. Rewards with a count of zero
 * get a greyscale picture; owned ones get the points star and a highlight background. The backing
 * list can be swapped with set_rewards.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.models.Reward;
import com.ixnerel.ui.Image;

import java.util.ArrayList;

public class RewardAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Reward> rewards;
    private BitmapCacher cache;

    public RewardAdapter(Context context, ArrayList<Reward> rewards) {
        this.context = context;
        this.rewards = rewards;
        this.cache = new BitmapCacher(context);
    }

    @Override
    public int getCount() {
        return rewards.size();
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        Reward reward = rewards.get(index);

        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.reward_item, null);
        }

        TextView name =  (TextView) view.findViewById(R.id.name);
        name.setText(reward.name);

        TextView count =  (TextView) view.findViewById(R.id.count);
        // A count of zero shows the you_have text, a space and 0; any other count also gets an
        // exclamation mark, so a count of 3 shows the text, a space, then 3!.
        if (reward.count == 0)
            count.setText(context.getResources().getText(R.string.you_have) + " " + reward.count);
        else
            count.setText(context.getResources().getText(R.string.you_have) + " " + reward.count + "!");

        TextView points =  (TextView) view.findViewById(R.id.points);
        // Concatenating with an empty string turns the numeric points into text for setText.
        points.setText("" + reward.points);

        Image image = (Image) view.findViewById(R.id.image);
        if (reward.image != null && reward.image.compareTo("") != 0) {
            // The bitmap is requested at the Image view's current width and height, and the view
            // is made visible only when a picture exists.
            Bitmap bitmap = cache.getImage(reward.image, image.getWidth(), image.getHeight());
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }

        ImageView star = (ImageView) view.findViewById(R.id.star);
        // A ColorMatrix with saturation 0 renders the picture in greyscale, marking a reward that
        // is not owned.
        if (reward.count == 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));
            star.setImageDrawable(null);
            view.setBackground(null);
        } else {
            image.clearColorFilter();
            star.setImageResource(R.drawable.points);
            view.setBackgroundColor(context.getResources().getColor(R.color.highlight_reward));
        }

        return view;
    }

    /**
     * Replaces the backing list without notifying the list view; the owner must call
     * notifyDataSetChanged for the rows to refresh.
     */
    public void set_rewards(ArrayList<Reward> rewards) {
        this.rewards = rewards;
    }
}
