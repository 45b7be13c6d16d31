/*
 * Gives each instance 100 ints of scratch space and all instances one shared Random.
 */
package com.dalrevan.ShangHaiCard13Lite;

import java.util.Random;

class Scratch {

    int[] values = new int[100];
    static Random random = new Random();

}
