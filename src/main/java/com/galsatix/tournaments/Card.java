/*
 * Holds one player's tournament card and builds cards from server JSON, from given values, or as
 * an empty placeholder; a place of -1 marks a player with no rating position yet.
 */
package com.galsatix.tournaments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {

    public String uuid, name, img;
    public int score, win, loss, place, tournamentID;

    /**
     * Every key but "place" is required: a missing or mistyped one throws JSONException to the
     * caller.
     */
    public static Card getCardFromJSON(JSONObject jsonData) throws JSONException {
        Card card = new Card();
        card.uuid = jsonData.getString("uuid");
        card.name = jsonData.getString("name");
        card.score = jsonData.getInt("score");
        card.win = jsonData.getInt("win");
        card.loss = jsonData.getInt("loss");
        card.img = jsonData.getString("image");
        card.tournamentID = jsonData.getInt("tournament_id");

        // A missing or non-integer "place" is tolerated and falls back to -1 instead of failing
        // the whole card.
        try {
            card.place = jsonData.getInt("place");
        } catch (JSONException ex) {
            card.place = -1; //player is not in rating list yet
        }

        return card;
    }

    /**
     * Keeps the array's order; one malformed element aborts the whole list with JSONException.
     */
    public static List<Card> getCardFromArray(JSONArray data) throws JSONException {
        List<Card> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++)
            list.add(Card.getCardFromJSON(data.getJSONObject(i)));

        return list;
    }

    public static Card newCard(String uuid, String name, String image, int score, int tournamentID) {
        Card card = new Card();
        card.uuid = uuid;
        card.name = name;
        card.score = score;
        card.img = image;
        card.win = 0;
        card.loss = 0;
        card.place = -1; //player is not in rating list yet
        card.tournamentID = tournamentID;

        return card;
    }

    /**
     * Uses -1 for score and tournament ID; win and loss keep the int default of 0.
     */
    public static Card empty() {
        Card card = new Card();
        card.uuid = null;
        card.name = null;
        card.place = -1; //player is not in rating list yet
        card.score = -1;
        card.img = null;
        card.tournamentID = -1;

        return card;
    }
}
