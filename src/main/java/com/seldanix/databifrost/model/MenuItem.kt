/*
 * Menu entry whose two-argument constructor makes an enabled item with a click listener, while the
 * one-argument form makes a disabled item with none.
 */
package com.seldanix.databifrost.model

import android.view.View

class MenuItem {
     val text: String
     val enable: Boolean
     val listener: View.OnClickListener?

    constructor(text: String, l: View.OnClickListener?){
        this.text = text
        this.enable = true
        this.listener = l
    }

    constructor(text: String){
        this.text = text
        this.enable = false
        this.listener=null
    }
}
