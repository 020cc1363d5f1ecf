package com.ibm.vxi.intp;

/**
 * ShadowVars interface: marks an element that keeps its result in an
 * ECMAScript shadow object
 */
interface ShadowVars {
}
