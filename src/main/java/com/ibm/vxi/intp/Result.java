package com.ibm.vxi.intp;

/**
 * Result class: what running an element hands back
 */
class Result {
}
