// Stand-in for Facebook SDK 3's GraphMultiResult: the "data" array of a stand-in Graph API answer.
package com.facebook.model;

import java.util.List;

public interface GraphMultiResult extends GraphObject {
    List<GraphObject> getData();
}
