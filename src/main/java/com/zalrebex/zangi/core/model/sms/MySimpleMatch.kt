/*
 * Holds a start and end position with the matched text, visible only inside the module.
 */
package com.zalrebex.zangi.core.model.sms

class MySimpleMatch(internal var start: Int, internal var end: Int, internal var match: String)
