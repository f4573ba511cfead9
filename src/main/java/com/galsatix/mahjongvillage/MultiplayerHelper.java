/*
 * Runs the two-player handshake and in-game messaging over a Google Play Games connection,
 * encoding every message as a leading state byte followed by a payload that depends on that byte.
 * The server (after setUpAsServer) waits for the peer link, picks a level and seed in initMap and
 * sends a map-select message; the client answers from readMap with a map-confirm carrying its
 * score and name; the server replies with its avatar href through sendImg, and the client sends
 * its own href from readImg and starts, while the server starts when that href arrives. During
 * play, sendGameMessage and handleMessage exchange an int value and an optional bonus.
 * currentState and isProcessing are shared by all these paths, and handleMessage waits while
 * isProcessing is set so an incoming message is not dispatched while a reply is being built.
 * Rematch requests reuse the same state machine, with the server restarting at initMap.
 */
package com.galsatix.mahjongvillage;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultiplayerHelper {
    public int gameMode;
    private GoogleApiClient client;
    /**
     * Holds one of the message-type bytes; it is also written as the first byte of every outgoing
     * message, so its value decides how the peer's handleMessage dispatches that message.
     */
    private byte currentState;
    /**
     * Set while a reply is being built; handleMessage sleeps in 100 ms steps until it is cleared.
     */
    private boolean isProcessing;
    /**
     * Column index into the chosen LEVELS row; -1 until a map is picked or received, and
     * getVillage or getLevel called in that state would index with -1 and throw.
     */
    private byte level;
    private int quickGameVariant;
    /**
     * Row of LEVELS, taken from the tournament ID modulo 5 on the server and copied from the
     * message on the client.
     */
    private byte level_rotation_index;
    private Context mContext;
    private String username;
    private String userImgHref;
    private boolean isServer = false;
    /**
     * On the server, initGame polls this flag and does not send the map until it is true.
     */
    public boolean isP2Pconnect;
    public enum MultiplayerGameState{
        leave,rematch,opponentLeff, breakConnection
    }
    //message types
    static byte STATE_INIT=-1,STATE_PLAYING=0,STATE_WON=1,STATE_GAMEOVER=2,STATE_MAP_SELECT=3,STATE_MAP_CONFIRM=4, STATE_IMG_EXCHAGE=5,BREAK_CONNECTION=7, STATE_REMATCH = 8;
    /**
     * Each entry is "village-level" with one-based numbers, one row per rotation index; getVillage
     * and getLevel split on the dash and subtract one, so "2-17" gives village 1 and level 16.
     */
    final static String LEVELS[][] = {
            {"2-17", "4-04", "6-05", "10-03","2-12", "5-06", "7-07", "10-08","13-01", "5-08", "6-17", "8-06","9-11", "10-14", "10-21", "11-04","12-05", "12-13", "13-08"},
            {"3-07", "4-06", "6-06", "10-20","2-13", "6-07", "8-07", "10-15","13-03", "5-10", "6-21", "8-09","9-18", "10-16", "10-23", "11-07","12-08", "12-14", "13-09"},
            {"3-10", "4-17", "6-14", "11-01","2-16", "6-11", "8-15", "10-22","13-14", "5-16", "7-04", "8-16","9-19", "10-17", "10-26", "11-24","12-09", "12-16", "13-25"},
            {"3-14", "5-03", "7-02", "11-03","5-04", "6-12", "9-03", "11-06","17-04", "6-09", "7-12", "8-17","10-06", "10-18", "10-27", "12-02","12-10", "12-22", "14-02"},
            {"3-15", "6-04", "8-02", "16-02","5-05", "7-03", "9-10", "12-04","18-22", "6-15", "7-18", "9-06","10-11", "10-19", "10-28", "12-03","12-12", "13-05", "14-07"}
    };
    /**
     * Usernames on the wire are padded or cut to exactly this many characters, see
     * getBytesUsername.
     */
    public static final int lengthOfUsername = 20;
    final static int MP_INVITING_PLAYER = 32121;
    final static int MP_QUICK_MATCH = 32120;
    /**
     * Reads the signed-in player's display name and hi-res image URL once; these are what later
     * messages send to the opponent.
     */
    public MultiplayerHelper(Context mContext, GoogleApiClient client){
        this.mContext = mContext;
        this.client = client;
        this.username = Games.Players.getCurrentPlayer(this.client).getDisplayName();
        this.userImgHref = Games.Players.getCurrentPlayer(this.client).getHiResImageUrl();
        currentState=STATE_INIT;
        isProcessing = false;
        this.level = -1;
        this.level_rotation_index = 0;
        this.isP2Pconnect = false;
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"init multiplayerHelper");
    }

    /**
     * Stored only to be returned by getLeague.
     */
    public void setVariantGame(int variant){
        this.quickGameVariant=variant;
    }

    /**
     * Example: row 0, level 3 gives "10-03", so this returns 9 and getLevel returns 2.
     */
    public int getVillage(){
       return Integer.parseInt(LEVELS[level_rotation_index][level].split("-")[0])-1;
    }

    public int getLevel(){
        return Integer.parseInt(LEVELS[level_rotation_index][level].split("-")[1])-1;
    }

    public String getUsername(){
        return this.username;
    }

    public int getLeague(){
        return this.quickGameVariant;
    }

    public boolean isServer(){
        return isServer;
    }

    /**
     * Must be set before startMultiplayer, because initGame and handleMessage branch on this role.
     */
    public void setUpAsServer() {
        this.isServer = true;
    }
    public void setUpAsClient() {
        this.isServer = false;
    }

    public void startMultiplayer(){
        MyActivity.getActivity();
        Log.d(MyActivity.TAG, "startMultiplayerGame");
        initGame();
    }

    /*******************Starting game****************/
    void initGame(){
        // The server blocks the calling thread here, polling every 500 ms, and only then sends the
        // map; the client does nothing and waits for the map-select message.
        if(isServer){
            while(!isP2Pconnect) {
                try {
                    MyActivity.getActivity();
                    Log.i(MyActivity.TAG,"P2P not yet connect");
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    MyActivity.getActivity();
                    Log.d(MyActivity.TAG, "InterruptedException at the handleMessage");
                    breakConnection();
                }
            }
            initMap();
        }
        else {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Wait because isn't server");
        }
    }

    /**
     * Builds the map-select message: state byte, level byte, row byte, 4-byte seed, 4-byte own
     * tournament score, then the padded username. Example: tournament ID 12 gives row 2, and level
     * is a random column 0 to 18 of that row.
     */
    public void initMap(){
        System.out.println("initMap");
        Random random = new Random();
        level_rotation_index = (byte) (MyActivity.getActivity().tournament.getTournamentID()%5);
        level = (byte) random.nextInt(LEVELS[level_rotation_index].length);
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"selected level " + Integer.toString(level));
        // Keeps handleMessage from dispatching the client's confirm before currentState is
        // MAP_SELECT below.
        isProcessing = true;
        // The seed goes into the message so the client can pass it to nativeSetSeed in readMap.
        int seed = MyActivity.nativeGetSeed();
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"selected seed " + Integer.toString(seed));
        // Set before writing, because it is both the first byte sent and the state the server's
        // confirm check in handleMessage requires.
        currentState = STATE_MAP_SELECT;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(bytesOut);
        try {
            mapOut.writeByte(currentState);
            mapOut.writeByte(level);
            mapOut.writeByte(level_rotation_index);
            mapOut.writeInt(seed);
            mapOut.writeInt(MyActivity.getActivity().tournament.getUserScore());
            // The name must be last, because the receiver reads it as all bytes left in the
            // stream.
            mapOut.write(getBytesUsername(username));
        }
        catch (Exception e) {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Don't send level!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        // Whatever bytes were written are sent even when the catch above has run.
        byte[] buf = bytesOut.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(buf);
        isProcessing = false;
    }

    /**
     * Client side of the map-select message; an invalid level or row throws before any field is
     * changed, and handleMessage catches it and leaves the room.
     */
    public void readMap(DataInputStream in) throws Exception{
        MyActivity.getActivity();
        Log.i(MyActivity.TAG,"readMap");
        isProcessing = true;
        currentState = STATE_MAP_CONFIRM;
        //load mapLevel
        byte incomingLevel = in.readByte();
        byte incomingRotationIndex = in.readByte();
        if (!isValidMap(incomingLevel, incomingRotationIndex)) {
            throw new IOException("Invalid map " + incomingRotationIndex + ":" + incomingLevel);
        }
        level = incomingLevel;
        level_rotation_index = incomingRotationIndex;
        int seed = in.readInt();
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"seed " + Integer.toString(seed));
        MyActivity.nativeSetSeed(seed);
        int opponentScore = in.readInt();
        List<Byte> bytesUsername = new ArrayList<>();
        // ByteArrayInputStream reports the remaining byte count, so this loop collects the rest of
        // the message as the name.
        while (in.available() != 0)
            bytesUsername.add(in.readByte());
        MyActivity.opponentName = getUsernameFromBytes(getArray(bytesUsername));
        MyActivity.opponentScore = opponentScore;

        // The confirm reply has no seed: state byte MAP_CONFIRM, level, row, own score, padded
        // name; the server checks that level equals its own.
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(bytesOut);
        try {
            mapOut.writeByte(currentState);
            mapOut.writeByte(level);
            mapOut.writeByte(level_rotation_index);
            mapOut.writeInt(MyActivity.getActivity().tournament.getUserScore());
            mapOut.write(getBytesUsername(username));
        }
        catch (Exception e) {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Don't read level!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        byte[] buf = bytesOut.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(buf);
        isProcessing = false;
    }

    /**
     * Client side of the avatar exchange: the server's href is read as ASCII from the rest of the
     * message, and the client's own href is sent back with the call that also starts the game,
     * after which this side is PLAYING.
     */
    public void readImg(DataInputStream in) throws Exception{
        MyActivity.getActivity();
        Log.i(MyActivity.TAG,"readImg");
        isProcessing  = true;
        currentState = STATE_IMG_EXCHAGE;
        List<Byte> bytesAvatar = new ArrayList<>();
        while (in.available() != 0)
            bytesAvatar.add(in.readByte());
        MyActivity.opponentHref = getHrefFromBytes(getArray(bytesAvatar));
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"opponent href = " + MyActivity.opponentHref);
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(bytesOut);

        try {
            mapOut.writeByte(currentState);
            MyActivity.getActivity();
            Log.d(MyActivity.TAG," clent send " + userImgHref);
            mapOut.write(userImgHref.getBytes(Charset.forName("ASCII")));
        }
        catch (Exception e) {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Don't send img!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }

        byte[] buf = bytesOut.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessageAndStart(buf);
        currentState = STATE_PLAYING;
        isProcessing = false;
    }

    /**
     * Server side: sends only the state byte and the ASCII bytes of its own href; the client's
     * reply is handled in the server branch of handleMessage.
     */
    public void sendImg(DataInputStream in) throws Exception{
        MyActivity.getActivity();
        Log.i(MyActivity.TAG,"sendImg");
        isProcessing = true;
        currentState = STATE_IMG_EXCHAGE;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(bytesOut);

        try {
            mapOut.writeByte(currentState);
            MyActivity.getActivity();
            Log.d(MyActivity.TAG," server send " + userImgHref);
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,Integer.toString(userImgHref.getBytes(Charset.forName("ASCII")).length));
            mapOut.write(userImgHref.getBytes(Charset.forName("ASCII")));
        }
        catch (Exception e) {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Don't send img from server!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }

        byte[] buf = bytesOut.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(buf);
        isProcessing = false;
    }
    /*******************Messaging********************/
    public void handleMessage(byte[] data) throws IOException {
        // Sleeps in 100 ms steps while another method is building a message, so this message is
        // dispatched only after currentState has been updated.
        while (isProcessing) {
            try {
                MyActivity.getActivity();
                Log.i(MyActivity.TAG,"processing " + Boolean.toString(isProcessing));
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                MyActivity.getActivity();
                Log.d(MyActivity.TAG, "InterruptedException at the handleMessage");
            }
        }
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytesIn);

        // The first byte selects the branch; map and avatar messages are further split by role, so
        // a message meant for the other role falls through every branch and is ignored.
        byte incomingType = in.readByte();
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"IncomingState " + incomingType);
        if (incomingType == STATE_PLAYING){
            // The client, still waiting in MAP_CONFIRM after readMap, only moves to PLAYING on
            // this message and reads no payload.
            if(currentState==STATE_MAP_CONFIRM){
                currentState=STATE_PLAYING;

            }
            else {
                final int value = in.readInt();
                MyActivity.getActivity().setObtainedMessage(value);
                // A value of 0 ends the round: the sender switches itself to STATE_WON in
                // sendGameMessage and the receiver to STATE_GAMEOVER here.
                if(value==0)
                    currentState = STATE_GAMEOVER;
                // the bonus value is optional
                try {
                    int bonus = in.readInt();
                    if (bonus >= 0) {
                        MyActivity.getActivity().setObtainedBonusMessage(bonus);
                    }
                } catch (Exception exception) {
                }
            }
        }
        else if (incomingType== STATE_MAP_SELECT && (!isServer)){
            try{
                MyActivity.getActivity();
                Log.d(MyActivity.TAG, "Attempt to read map");
                readMap(in);
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    MyActivity.getActivity();
                    Log.d(MyActivity.TAG, "InterruptedException");
                    currentState=BREAK_CONNECTION;
                    breakConnection();
                }

            }
            catch (Exception e){
                e.printStackTrace();
                MyActivity.getActivity();
                Log.d(MyActivity.TAG,"Don't read map!");
                currentState = BREAK_CONNECTION;
                breakConnection();
            }
        }

        else if (incomingType== STATE_MAP_CONFIRM &&  isServer){
            byte incomingLevel = in.readByte();
            byte incomingRotationIndex = in.readByte();
            boolean validMap = isValidMap(incomingLevel, incomingRotationIndex);
            if (validMap)
                level_rotation_index = incomingRotationIndex;
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"incomingLevel = " + incomingLevel);
            if (validMap && currentState== STATE_MAP_SELECT &&
                    this.level==incomingLevel) {
                MyActivity.getActivity();
                Log.d(MyActivity.TAG,"startImgExchange()");
                int opponentScore = in.readInt();
                List<Byte> bytesUsername = new ArrayList<>();
                while (in.available() != 0)
                    bytesUsername.add(in.readByte());
                MyActivity.opponentName = getUsernameFromBytes(getArray(bytesUsername));
                MyActivity.opponentScore = opponentScore;
                try{
                    // The stream argument is not read by sendImg; the server's reply is built only
                    // from its own href.
                    sendImg(in);

                }
                catch (Exception e){
                    MyActivity.getActivity();
                    Log.d(MyActivity.TAG,"Don't send server userHref");
                }
            }
            else {
                MyActivity.getActivity();
                Log.d(MyActivity.TAG,"CurrentState!=STATE_MAP_SELECT || MapNumber!=IncomingMapNumber");
                currentState = BREAK_CONNECTION;
                breakConnection();
            }
        }
        else if (incomingType==STATE_IMG_EXCHAGE&&(!isServer)){
            try{
                readImg(in);
            }
            catch (Exception e){
                MyActivity.getActivity();
                Log.d(MyActivity.TAG,"Don't read href form server");
            }
        }
        else if (incomingType==STATE_IMG_EXCHAGE && isServer){
            isProcessing = true;
            List<Byte> bytesAvatar = new ArrayList<>();
            while (in.available() != 0)
                bytesAvatar.add(in.readByte());
            MyActivity.opponentHref = getHrefFromBytes(getArray(bytesAvatar));
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"opponent href = " + MyActivity.opponentHref);
            isProcessing = false;
            MyActivity.getActivity().beginMPGame();
            currentState = STATE_PLAYING;
        }
        else if (incomingType==BREAK_CONNECTION){
            if(MyActivity.getActivity().mRoomId != null){
                MyActivity.getActivity().leaveRoom();
                if(currentState == STATE_REMATCH)
                    MyActivity.getActivity().showRematchDenialDialog();
            }
        }
        else if(incomingType==STATE_REMATCH){
            MyActivity.getActivity();
            Log.d(MyActivity.TAG, "opponent waiting rematch....");
            waitingCommandOrRematch();
        }
    }

    public void sendGameMessage(int value){
        sendGameMessage(value, -1);
    }

    /**
     * Message layout: state byte, 4-byte value, then a 4-byte bonus only when bonus is at least 0;
     * the one-argument overload passes -1 so no bonus is written. While playing, currentState is
     * STATE_PLAYING, so the peer takes the in-game branch.
     */
    public void sendGameMessage(int value, int bonus) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream mapOut = new DataOutputStream(bytesOut);
        try {
            mapOut.writeByte(currentState);
            mapOut.writeInt(value);
            if (bonus >= 0) {
                mapOut.writeInt(bonus);
            }
        }
        catch (Exception e) {
            MyActivity.getActivity();
            Log.d(MyActivity.TAG,"Don't send Message!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"Sending Message !");
        byte[] buf = bytesOut.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(buf);
        // Updated only after sending, so the value 0 message still carries the playing state byte.
        if (value == 0) {
            currentState = STATE_WON;
        }
    }
    /*******************Game*************************/

    public int getState(){
        return currentState;
    }

    /*******************Helper functions*************/
    public static void breakConnection(){
        MyActivity.getActivity().leaveRoom();
    }

    /**
     * Example: "Bob" gets 17 stars appended to make 20 characters; a 25-character name keeps its
     * first 17 characters plus "...". Non-ASCII characters make the UTF-8 byte array longer than
     * 20.
     */
    public static byte[] getBytesUsername(String username){
        if(username.length()>lengthOfUsername){
            username = username.substring(0, lengthOfUsername-3)+"...";
        }
        else{
            username+=repeat("*", lengthOfUsername-username.length());
        }
        return username.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Cuts at the first star, so a name that itself contains a star is shortened there; a star at
     * index 0 is not treated as padding and the whole string is returned.
     */
    public static String getUsernameFromBytes(byte[] bytes){
        String username = new String(bytes, Charset.forName("UTF-8"));
        int indexStar = username.indexOf("*");
        if(indexStar > 0){
            return username.substring(0, indexStar);
        }
        return username;
    }

    /**
     * Guards the array access in getVillage and getLevel against bytes received from the peer.
     */
    private static boolean isValidMap(byte level, byte rotationIndex){
        return rotationIndex >= 0 && rotationIndex < LEVELS.length
                && level >= 0 && level < LEVELS[rotationIndex].length;
    }

    public static String getHrefFromBytes(byte[] bytes){
        return new String(bytes, Charset.forName("ASCII"));
    }

    /**
     * Creates n NUL characters and replaces each with s; n of 0 gives an empty string, and
     * getBytesUsername only calls it with n of 0 or more.
     */
    public static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    /**
     * Unboxes the collected bytes so they can be passed to the String constructors above.
     */
    static byte[] getArray(List<Byte> l){
        byte[] d = new byte[l.size()];
        for (int i = 0; i < l.size(); i++)
            d[i] = l.get(i);
        return d;
    }

    /**
     * Tells the native side whether the disconnect happened during play or before it.
     */
    void onDisconnectedFromRoom() {
        if(currentState == STATE_PLAYING) {
            MyActivity.nativeSetMultiplayerGameState(1);
        }
        else {
            MyActivity.nativeSetMultiplayerGameState(2);
        }
    }

    /**
     * Leaving during play is not reported here; only departures before play started are.
     */
    void onLeftRoom() {
        MyActivity.getActivity();
        Log.d(MyActivity.TAG,"Current state at onLeftRoom " + Integer.toString(currentState));
        if(currentState != STATE_PLAYING) {
            MyActivity.nativeSetMultiplayerGameState(2);
        }
    }

    /*********************************************/
    /** Rematch scope */

    public  void replayAskConfirm(){
        MyActivity.getActivity().startWaiting();
        if (currentState == STATE_REMATCH && isServer){
            MyActivity.getActivity();
            Log.d(MyActivity.TAG ,"InitMap as server at remath and sendRematchMessage void");
            initMap();
        }
        else {
            currentState = STATE_REMATCH;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);
            try {
                dos.writeByte(currentState);
            } catch (Exception e) {
                MyActivity.getActivity();
                Log.d(MyActivity.TAG, "Don't send Message!");
                currentState = BREAK_CONNECTION;
                breakConnection();
            }
            MyActivity.getActivity();
            Log.d(MyActivity.TAG, "Sending Replay request!");
            byte[] mess = outStream.toByteArray();
            MyActivity.getActivity().sendMultiplayerMessage(mess);
        }
    }

    public  void replayDeny(){
        breakConnection();
    }

    /**
     * Called when the peer's rematch byte arrives: a server that had already asked starts the new
     * map; any other case records REMATCH and hands control to the native side to ask the user.
     */
    public void waitingCommandOrRematch(){
        if(currentState == STATE_REMATCH && isServer){
            MyActivity.getActivity();
            Log.d(MyActivity.TAG, "InitMap as server at remath");
            initMap();
        }
        else {
            currentState = STATE_REMATCH;
            MyActivity.getActivity();
            Log.d(MyActivity.TAG, "Switched in state STATE_REMATCH");
            MyActivity.getActivity();
            MyActivity.nativeSetMultiplayerGameState(3);
        }
    }

    public interface SelfImageLoaderListener{
        void isLoaded();
    }
}
