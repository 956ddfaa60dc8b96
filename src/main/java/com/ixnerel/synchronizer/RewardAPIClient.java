/*
 * Lists the rewards offered to a client and claims a single reward. Both methods turn the server's
 * JSON into Reward objects or a point count and hand the result straight back to the caller.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Reward;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.exceptions.NotEnoughPointsException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardAPIClient extends APIClient {

    private final Store store;

    public RewardAPIClient(Context context, Store store) {
        super(context);
        this.store = store;
    }

    /**
     * Builds one Reward per array entry, in server order. An entry with a missing or mistyped
     * field is printed and skipped rather than failing the call, so an array of five with one bad
     * entry returns four rewards, and an empty array returns an empty list.
     */
    public ArrayList<Reward> get_rewards(Client client) throws APIFailure, AccountExpiredException, APIConnectionFailure {
        JSONArray jsonRewards = get("/reward?person=" + client.id);

        ArrayList<Reward> rewards = new ArrayList<>();

        for (int i=0; i<jsonRewards.length(); i++) {
            try {
                JSONObject jsonReward = jsonRewards.getJSONObject(i);
                Reward reward = new Reward(
                        jsonReward.getLong("id"),
                        jsonReward.getString("name"),
                        jsonReward.getString("description"),
                        jsonReward.getString("image"),
                        jsonReward.getInt("points"),
                        jsonReward.getInt("redeem_count")
                );

                rewards.add(reward);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rewards;
    }

    /**
     * Returns the points left after the claim. A refusal raises NotEnoughPointsException carrying
     * the server's points_left. A response that cannot be parsed raises APIFailure.
     */
    public int claim_reward(Reward reward) throws APIFailure, NotEnoughPointsException, APIConnectionFailure {
        try {
            // The claim posts an empty JSON object as its body, and the outcome is read only from
            // the success and points_left fields of the reply.
            JSONObject jsonResponse = post("/reward/" + reward.id + "/claim", new JSONObject());
            boolean success = jsonResponse.getBoolean("success");

            // The refusal is thrown inside the try, but it is not a JSONException, so it passes
            // through to the caller unchanged.
            if (!success) throw new NotEnoughPointsException(jsonResponse.getInt("points_left"));

            return jsonResponse.getInt("points_left");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIFailure();
        }
    }
}
