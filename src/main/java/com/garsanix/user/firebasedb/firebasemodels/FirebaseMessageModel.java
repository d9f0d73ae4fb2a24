/*
 * Holds one chat message for the realtime database, filled in full by the eight-argument
 * constructor and read through getters. The empty constructor is the form Firebase's mapper needs
 * to create an instance. After construction, only isProvider, imageUrl and imageThumbUrl can be
 * changed.
 */
package com.garsanix.user.firebasedb.firebasemodels;

/**
 * One chat message under MESSAGE. Type 1 is text, 2 is an image; timestamp is
 * ServerValue.TIMESTAMP when written and the time in milliseconds when read.
 */
public class FirebaseMessageModel {
    /**
     * Exposed as isProvider() and setProvider(), so bean naming maps this field to a property
     * called provider.
     */
    private boolean isProvider;
    private String message;
    private int type;
    private int senderId;
    private int receiverId;
    private String imageUrl;
    private String imageThumbUrl;
    private Object timestamp;

    public FirebaseMessageModel() {
    }

    /**
     * Stores each argument as given, with no checks, so null texts and URLs are kept.
     */
    public FirebaseMessageModel(boolean isProvider, String message, int type, int senderId, int receiverId,
                                String imageUrl, String imageThumbUrl, Object timestamp) {
        this.isProvider = isProvider;
        this.message = message;
        this.type = type;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.imageUrl = imageUrl;
        this.imageThumbUrl = imageThumbUrl;
        this.timestamp = timestamp;
    }

    public boolean isProvider() {
        return isProvider;
    }

    public void setProvider(boolean isProvider) {
        this.isProvider = isProvider;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageThumbUrl() {
        return imageThumbUrl;
    }

    public void setImageThumbUrl(String imageThumbUrl) {
        this.imageThumbUrl = imageThumbUrl;
    }

    public Object getTimestamp() {
        return timestamp;
    }
}
