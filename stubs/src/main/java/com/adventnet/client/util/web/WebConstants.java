/*
 * Stand-in for the view framework's web constants.
 */
package com.adventnet.client.util.web;

public interface WebConstants {
}
