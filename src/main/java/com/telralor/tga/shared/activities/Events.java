/*
 * An empty activity subclass that adds nothing to exActivity's behaviour.
 */
package com.telralor.tga.shared.activities;

import com.telralor.tga.shared.extenders.exActivity;

public class Events extends exActivity {

}
