/*
 * Checks RewardAdapter rows built from Reward models. A count of zero gives "You have 0", a
 * colour-filtered image and no star. A positive count adds an exclamation mark, clears the filter,
 * sets the star and paints the highlight background. The second test passes one row view through
 * several rewards to check that what one reward sets is reset for the next.
 */
package com.ixnerel.adapters;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.models.Reward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** A reward never claimed is greyed out; a claimed one shows the star and the highlight. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdapterTest {
    @Test
    public void greysOutARewardNeverClaimed() {
        // The last constructor argument, 0 or 2, is the count each row reports.
        RewardAdapter adapter = new RewardAdapter(TestApp.app(), new ArrayList<>(Arrays.asList(
                new Reward(1, "Ice cream", "", "rewards/ice_cream.png", 30, 0),
                new Reward(3, "Sticker", "", "rewards/sticker.png", 5, 2))));
        View never = adapter.getView(0, null, null);
        assertEquals("You have 0", ((TextView) never.findViewById(R.id.count)).getText().toString());
        assertNotNull(((ImageView) never.findViewById(R.id.image)).getColorFilter());
        assertNull(((ImageView) never.findViewById(R.id.star)).getDrawable());

        View claimed = adapter.getView(1, null, null);
        assertEquals("You have 2!", ((TextView) claimed.findViewById(R.id.count)).getText().toString());
        assertNull(((ImageView) claimed.findViewById(R.id.image)).getColorFilter());
        assertNotNull(((ImageView) claimed.findViewById(R.id.star)).getDrawable());
        assertEquals(TestApp.app().getColor(R.color.highlight_reward), ((ColorDrawable) claimed.getBackground()).getColor());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnReward() {
        RewardAdapter adapter = new RewardAdapter(TestApp.app(), new ArrayList<>(Arrays.asList(
                new Reward(1, "Ice cream", "", "rewards/ice_cream.png", 30, 0),
                new Reward(3, "Sticker", "", "rewards/sticker.png", 5, 2),
                new Reward(4, "Hug", "", "", 1, 0))));
        View row = adapter.getView(1, null, null);
        // The adapter reuses the view it is given. The hug reward has an empty image path, so its
        // image goes invisible, and the star and background left by the sticker must be cleared.
        assertSame(row, adapter.getView(2, row, null));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.image).getVisibility());
        assertNull(((ImageView) row.findViewById(R.id.star)).getDrawable());
        assertNull(row.getBackground());
        // The row first takes the never-claimed ice cream, which applies the colour filter, and
        // then the claimed sticker, which must remove it again.
        adapter.getView(1, adapter.getView(0, row, null), null);
        assertNull(((ImageView) row.findViewById(R.id.image)).getColorFilter());
    }
}
