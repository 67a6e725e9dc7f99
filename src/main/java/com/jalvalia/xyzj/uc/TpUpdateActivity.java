/*
 * Declares an empty class with no fields or methods.
 */
package com.jalvalia.xyzj.uc;

public class TpUpdateActivity 
{
}
