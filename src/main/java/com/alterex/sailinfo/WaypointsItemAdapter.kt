package com.alterex.sailinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

// Adapter for the waypoints recyclerview
class WaypointsItemAdapter(private val itemWaypointList: ArrayList<WaypointsDataset>) : RecyclerView.Adapter<WaypointsItemAdapter.ItemWaypointHolder>() {

    // Set listener for waypoint item onClick function
    private lateinit var mListener: OnItemClickListener
    /**
     * Row and edit-icon clicks both report only the row position, so the receiver cannot tell
     * which of the two was tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * This must be called before the RecyclerView creates its first holder, because the lateinit
     * listener is read in onCreateViewHolder.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    // Create new RecyclerView ui for the list of waypoints;link to the listener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemWaypointHolder {
        // Passing false attaches the row later through the RecyclerView rather than to the parent
        // now.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_waypoints, parent, false)
        return ItemWaypointHolder(itemView, mListener)
    }

    // Return size of list; recyclerview uses this to stop the list at correct place
    override fun getItemCount() = itemWaypointList.size

    // Assign elements of RecyclerView row for each list position/item
    override fun onBindViewHolder(holder: ItemWaypointHolder, position: Int) {
        // Position is within 0 until getItemCount(), so indexing the list cannot go out of range
        // here.
        val currentItem = itemWaypointList[position]

        holder.itemWaypointName.text = currentItem.waypointName
        holder.itemWaypointLatDDM.text = currentItem.waypointLatDDM
        holder.itemWaypointLongDDM.text = currentItem.waypointLongDDM
    }

    // Set up view of this class for RecyclerView
    class ItemWaypointHolder(itemWaypointView: View, listener: OnItemClickListener) : RecyclerView.ViewHolder(itemWaypointView) {
        val itemWaypointName: TextView = itemWaypointView.findViewById(R.id.tvItemWaypointName)
        val itemWaypointLatDDM: TextView = itemWaypointView.findViewById(R.id.tvItemWaypointLatDDM)
        val itemWaypointLongDDM: TextView = itemWaypointView.findViewById(R.id.tvItemWaypointLongDDM)
        val imgbtnItemWaypointEdit: ImageView = itemWaypointView.findViewById(R.id.imgbtnItemWaypointEdit)
        val imgbtnItemWaypointDelete: ImageView = itemWaypointView.findViewById(R.id.imgbtnItemWaypointDelete)

        init {
            itemWaypointView.setOnClickListener {
                // adapterPosition is read when the click happens, so it reflects the row's place
                // after any inserts or removals.
                listener.onItemClick(adapterPosition)
            }
            imgbtnItemWaypointEdit.setOnClickListener {
                listener.onItemClick(adapterPosition)
            }
            imgbtnItemWaypointDelete.setOnClickListener {

            }
        }
    }
}
