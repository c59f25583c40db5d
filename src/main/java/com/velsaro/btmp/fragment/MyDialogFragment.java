package com.velsaro.btmp.fragment;

/**
 * Marker interface with no members, implemented by MyDialogFragment_2.
 */
interface MyDialogFragment{

}
