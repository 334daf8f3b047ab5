/*
 * Lista adapts a list of Servicio objects to rows of a ListView. Each row is inflated from the
 * servicios layout. It shows a status icon chosen by getEstado(), plus getName() and getFecha() as
 * two text lines. Rows are recycled through convertView, and each position doubles as the item id.
 * The adapter keeps the list it was given rather than a copy.
 */
package com.app.GoTaxista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Lista extends BaseAdapter {
	private List<Servicio> servs = new ArrayList<Servicio>();
	private LayoutInflater li; 
	
	public Lista(Context c, List<Servicio> servList) { 
		li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// A null list leaves the empty ArrayList in place, so getCount returns 0 instead of
		// throwing.
		if (servList != null) {
			servs = servList;
		}
	} 
	
	@Override
	public int getCount() { 
		return servs.size(); 
	} 
	@Override
	public Object getItem(int position) { 
		return servs.get(position); 
	} 
	@Override
	public long getItemId(int position) { 
		return position; 
	} 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView; 
		Servicio servicio = servs.get(position); 

		// Only a missing convertView is inflated. A recycled row has its image and both texts
		// overwritten below.
		if (convertView == null) { 
			v = li.inflate(R.layout.servicios, null); 
		}

		// ponemos la imagen ...

		ImageView mLogo = (ImageView) v.findViewById(R.id.myimage);
		// Codes "0" to "5" pick est0 to est5, and "6", "7" and "8" all reuse est1. Any other code
		// sets no image, so a recycled row keeps the icon it had before.
		if (servicio.getEstado().equals("0"))
			mLogo.setImageResource(R.drawable.est0);
		else if (servicio.getEstado().equals("1"))
			mLogo.setImageResource(R.drawable.est1);
		else if (servicio.getEstado().equals("2"))
			mLogo.setImageResource(R.drawable.est2);
		else if (servicio.getEstado().equals("3"))
			mLogo.setImageResource(R.drawable.est3);
		else if (servicio.getEstado().equals("4"))
			mLogo.setImageResource(R.drawable.est4);
		else if (servicio.getEstado().equals("5"))
			mLogo.setImageResource(R.drawable.est5);
		else if (servicio.getEstado().equals("6"))
			mLogo.setImageResource(R.drawable.est1);
		else if (servicio.getEstado().equals("7"))
			mLogo.setImageResource(R.drawable.est1);
		else if (servicio.getEstado().equals("8"))
			mLogo.setImageResource(R.drawable.est1);


		TextView barrioTv = (TextView) v.findViewById(R.id.line1); 
		barrioTv.setText(servicio.getName());
		TextView fechaTV = (TextView) v.findViewById(R.id.line2); 
		fechaTV.setText(servicio.getFecha());


		return v; 
	} 
}
