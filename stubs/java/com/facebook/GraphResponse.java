// Stand-in for Facebook's GraphResponse: the answer to a Graph request that could not be made.
package com.facebook;

public class GraphResponse {
}
