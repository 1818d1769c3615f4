/*
 * Main activity with an empty body, so all its behavior comes from AbstractBasicActivity.
 */
package com.lorvitra.foodplaza;

import com.evsalia.nest.AbstractBasicActivity;

public class MainActivity extends AbstractBasicActivity {}
