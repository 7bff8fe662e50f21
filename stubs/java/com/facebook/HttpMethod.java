// Stand-in for Facebook SDK 3's HttpMethod: the one method the app's requests use.
package com.facebook;

public enum HttpMethod {
    GET
}
