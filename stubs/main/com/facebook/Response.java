// Stand-in for the Facebook Android SDK 3.x: the reply to a Graph request.
package com.facebook;

/**
 * Carries no graph object or error, unlike the SDK's Response.
 */
public class Response {
}
