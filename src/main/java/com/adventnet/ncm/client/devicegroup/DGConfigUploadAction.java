/*
 * Declares an empty class with no fields or methods.
 */
package com.adventnet.ncm.client.devicegroup;

public class DGConfigUploadAction
{

}
