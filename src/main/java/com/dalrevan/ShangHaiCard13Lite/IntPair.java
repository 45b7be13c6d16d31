/*
 * Holds two ints, first and second, with no behaviour.
 */
package com.dalrevan.ShangHaiCard13Lite;

class IntPair {
    int first;
    int second;
}
