/*
 * Final class with only a private constructor, so it is never instantiated.
 */
package com.zalrebex.zangi.screens.register;

final class RegisterStepSwitchMap {

    private RegisterStepSwitchMap() {
    }
}
