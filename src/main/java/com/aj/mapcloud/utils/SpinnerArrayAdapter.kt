/*
 * Adapts a fixed list of strings for a Spinner whose layout resource must be a TextView. The
 * closed view and the dropdown rows both reuse the recycled view or inflate the resource, then set
 * a text color and the string at that position. The closed view is black and also goes through
 * Functions.setFont, while dropdown rows are white.
 */
package com.aj.mapcloud.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aj.mapcloud.R

class SpinnerArrayAdapter(context:Context, private val layoutResource :Int,private val values:List<String>):ArrayAdapter<String>(context,layoutResource,values) {
    override fun getItem(position:Int):String{
        return values[position]
    }
    override fun getView(position:Int,convertView:View?,parent:ViewGroup): View {
        val v=createViewFromResource(convertView,parent,layoutResource)
        // Casts the adapter's context to Activity, so the adapter must be built with an Activity.
        Functions.setFont(v,context as Activity,"R")
        // The color is set on every call because convertView may be a reused view.
        v.setTextColor(ContextCompat.getColor(context,R.color.colorBlack))
        return bindData(getItem(position),v)
    }
    override fun getDropDownView(position:Int,convertView:View?,parent:ViewGroup):View{
        val v=createViewFromResource(convertView,parent,layoutResource)
        v.setTextColor(ContextCompat.getColor(context,R.color.colorWhite))
        return bindData(getItem(position),v)
    }
    private fun createViewFromResource(convertView: View?, parent: ViewGroup, layoutResource:Int): TextView {
        val context = parent.context
        // With attachToRoot set to false, parent supplies only the layout params, and the spinner
        // attaches the returned view.
        val view: View = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent,false)
        return try {
            view as TextView
        } catch (ex:ClassCastException){
            Log.e("SpinnerAdapter","You must supply a resource ID for a TextView")
            throw IllegalStateException(
                "ArrayAdapter requires the resource ID to be a TextView",ex
            )
        }
    }
    private fun bindData(value:String, v:TextView):TextView{
        v.text=value
        return v
    }
}
