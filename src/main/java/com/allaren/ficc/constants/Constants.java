package com.allaren.ficc.constants;

public class Constants {

    /**
     * The backend's address, put before every relative path that FiccRequest sends. It is the
     * setting "ficc.base_url"; by default the backend stand-in on this machine.
     */
    public static String BASE_URL = System.getProperty("ficc.base_url", "http://127.0.0.1:8370");

    public static class WeiXin {
        /**
         * The app id registered with WeChat (a placeholder).
         */
        public static final String APP_ID = "wx0000000000000000";
    }

    /**
     * Keys of the attributes that the app sets on chat messages.
     */
    public static class Message {
        /**
         * true while the message's file (image, voice) is being fetched.
         */
        public static final String fileloading = "fileloading";
        /**
         * true on a message rebuilt from the server's chat history.
         */
        public static final String msgfromServer = "msgfromServer";
    }
}
