/*
 * Declares an empty public class with no fields or methods.
 */
package com.netease.luobo.activity.my;

public class EmptyPlaceholder {
}
