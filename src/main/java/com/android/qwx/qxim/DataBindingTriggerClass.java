/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.qwx.qxim;

public class DataBindingTriggerClass {
}
