// Stand-in for Facebook SDK 3's GraphUser: a user object of the stand-in Graph API.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();
}
