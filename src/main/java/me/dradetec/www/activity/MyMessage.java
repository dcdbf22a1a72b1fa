/*
 * Declares an empty class with no fields or methods.
 */
package me.dradetec.www.activity;

public class MyMessage {
}
