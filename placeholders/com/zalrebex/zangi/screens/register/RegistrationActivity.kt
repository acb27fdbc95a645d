// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.screens.register

abstract class RegistrationActivity {
    enum class StackEnum { ADD_PROFILE_SCREEN, ENTER_PASSWORD_SCREEN, GENERATE_PASSWORD }
}
