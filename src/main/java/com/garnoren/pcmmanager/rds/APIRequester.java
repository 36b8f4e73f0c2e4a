/*
 * Declares an empty public class with no fields or methods.
 */
package com.garnoren.pcmmanager.rds;

public class APIRequester {

}
