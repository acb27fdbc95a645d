/*
 * Shows a list of roaming numbers, each with its country name and formatted number, and a check
 * mark on active entries. setRoamingContacts refills the list as a whole. Binding an active entry
 * also stores its formatted number under ACTIV_ROAMING_NUMBER in the configuration service, so the
 * stored value is that of the last active row bound. Row clicks report their bind-time position to
 * the registered OnRoamingClickListener.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber
import com.zalrebex.zangi.items.RoamingRecyclerItem
import com.zalrebex.zangi.utils.MediaUtils

class RoamingAdapter(private val context: Activity) :
        RecyclerView.Adapter<RoamingAdapter.RoamingViewHolder>() {
    /**
     * The adapter owns this list; setRoamingContacts copies entries into it, so later changes to
     * the caller's list do not show here.
     */
    private val roamingNumbers: MutableList<ZangiRoamingNumber> = ArrayList()
    private var listener: OnRoamingClickListener? = null

    class RoamingViewHolder(itemView: RoamingRecyclerItem) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item's child views are asserted non-null, so a missing one throws when the holder is
         * created.
         */
        val roamingNumberView: TextView = itemView.roamingNumber!!
        val roamingCountryView: TextView = itemView.roamingCountry!!
        val checkImageView: ImageView = itemView.checkImage!!
    }

    interface OnRoamingClickListener {
        fun onItemClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoamingViewHolder {
        val roamingRecyclerItem = RoamingRecyclerItem(context)
        return RoamingViewHolder(roamingRecyclerItem)
    }

    override fun onBindViewHolder(holder: RoamingViewHolder, position: Int) {
        // The country is looked up by the entry's countryName. The storage service and the active
        // flag are asserted non-null, so a null value throws during bind.
        val country = MainApplication.getCommonStorageService()!!.getCountryByName(roamingNumbers[position].countryName)
        val countryName = country.name
        val roamingNumber = roamingNumbers[position].roamingNumber
        val active = roamingNumbers[position].active!!
        var roamNumber = roamingNumber
        holder.roamingCountryView.text = countryName
        roamNumber = MediaUtils.formatDigitsKeepZeros(roamNumber)
        holder.roamingNumberView.text = roamNumber
        if (active) {
            // Runs on every bind of an active row, including rebinds while scrolling, and rewrites
            // the stored number each time.
            Engine.getInstance().configurationService.putString("ACTIV_ROAMING_NUMBER", roamNumber)
            holder.checkImageView.visibility = View.VISIBLE
        } else {
            holder.checkImageView.visibility = View.GONE
        }
        holder.checkImageView.isShown
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is the value captured at bind time.
                listener?.onItemClick(position)
            }
        })
    }

    fun getListener(): OnRoamingClickListener? {
        return listener
    }

    fun setListener(listener: OnRoamingClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return roamingNumbers.size
    }

    fun setRoamingContacts(roamingContacts: List<ZangiRoamingNumber>) {
        roamingNumbers.clear()
        roamingNumbers.addAll(roamingContacts)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any {
        // Returns the entry typed as Any, and throws for an out-of-range position.
        return roamingNumbers[position]
    }
}
