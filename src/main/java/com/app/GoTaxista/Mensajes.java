/*
 * Shows the static msg list through a Lista adapter and opens a detail dialog when an entry is
 * tapped or long-pressed. Both click paths read the row from DA.datasource by its id and split the
 * stored '|' record. They show its first field, pass the fifth field to updateEstado with 3, then
 * clear msg, call getAllRegs("mensaje") and notify the adapter so the list redraws. The list and
 * adapter are static, so they outlive each activity instance, and ad is replaced on every
 * onCreate.
 */
package com.app.GoTaxista;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Mensajes extends ListActivity{
       
	DB db = null;
	CustomizeDialog customizeDialog = null;
	String servicio;
	/**
	 * Public and static, so it lives across activity instances; both click handlers clear it
	 * before each reload.
	 */
	public static List<Servicio> msg = new ArrayList<Servicio>();
	public static Adapter ad;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setTitle("Mensajes");
			DA.otraActividad = this;
    		ad = new Lista(this, msg);
    		// The same object is later cast to BaseAdapter for notifyDataSetChanged, so Lista has
    		// to be usable as both.
    		setListAdapter((ListAdapter) ad);
    		
    		ListView lv = getListView();
    		
    		// Captura onClick
    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {			
					// Routes taps to the handler below, which runs the same flow as the long-press
					// handler.
					onListItemClick(view, position, id);
				}		 
    		});
    		
    		// Captura OnLongClick
    		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			@Override
    			public boolean onItemLongClick(AdapterView<?> servicios, View view, int position, long id) {  
    				return onLongListItemClick(view, position, id);
    			}		
    		});
	} // Fin onCreate
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	        // Checks the orientation of the screen
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	
	    		// Deja que el sensor defina la orientacion
	    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        	
	        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        	
	    		// Deja que el sensor defina la orientacion
	    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        	
	        } 
	}
	
    // Accion back    
	@Override
	public void onBackPressed(){
			super.onBackPressed();
			finish();
	}
	
	/**
	 * Keeps only the text before the first '|' and frames it, so "Hola" becomes "Mensaje: Hola.";
	 * an empty or all-'|' input makes nextToken throw NoSuchElementException.
	 */
	private String datosServicio (String cadena) {
		
		String msg ="";

		StringTokenizer tokens = new StringTokenizer(cadena, "|");
		
		String v_mensaje = tokens.nextToken();
		msg = "Mensaje: " + v_mensaje+"."; 
		
		return msg;
	}
		
	
	protected void onListItemClick(View v, int position, long id) {

		// Parar timer de vibracion	
		if (DA.vibrar!= null)
			DA.vibrar.cancel();
		
		// Leer mensaje recibido
		String smss = DA.datasource.selectRegistro(id,"mensaje");
		System.out.println("mensaje"+smss);
		// The record must hold at least five '|'-separated fields (text, city, type, date, id);
		// fewer makes nextToken throw NoSuchElementException and the click crashes.
		StringTokenizer tokens = new StringTokenizer(smss, "|");
		String mensaje = tokens.nextToken();
		tokens.nextToken(); //v_ciudad	
		tokens.nextToken(); //v_tipoMSG
		tokens.nextToken(); // v_fecha
		String idMensaje = tokens.nextToken();
		
		System.out.println("mensaje: "+mensaje + " id " + idMensaje);
		this.customizeDialog = new CustomizeDialog(this);
 		this.customizeDialog.setTitle("Detalle del Mensaje");
      	// Only the first field reaches the dialog, wrapped by datosServicio.
      	this.customizeDialog.setMessage(datosServicio(mensaje));
      	this.customizeDialog.show();
  		
      	// Actualiza mensaje como leido
      	DA.datasource.updateEstado(idMensaje,3);
      	
		// Cleared before getAllRegs("mensaje") so the list does not keep the old entries, then the
		// adapter is told its data changed so the ListView reads the list again.
		msg.clear();
		DA.datasource.getAllRegs("mensaje");
		((BaseAdapter) ad).notifyDataSetChanged();   		
		
	}

	/**
	 * Same flow as a tap; returning true consumes the long press so the tap listener does not also
	 * fire.
	 */
	protected boolean onLongListItemClick(View v, int position, long id) {
		
		// Parar timer de vibracion	
		if (DA.vibrar!= null)
			DA.vibrar.cancel();
		
		// Leer mensaje recibido
		String smss = DA.datasource.selectRegistro(id,"mensaje");
		System.out.println("mensaje"+smss);
		StringTokenizer tokens = new StringTokenizer(smss, "|");
		String mensaje = tokens.nextToken();
		tokens.nextToken(); //v_ciudad	
		tokens.nextToken(); //v_tipoMSG
		tokens.nextToken(); // v_fecha
		String idMensaje = tokens.nextToken();

		System.out.println("mensaje: "+mensaje + " id " + idMensaje);
		this.customizeDialog = new CustomizeDialog(this);
 		this.customizeDialog.setTitle("Detalle del Mensaje");
      	this.customizeDialog.setMessage(datosServicio(mensaje));
      	this.customizeDialog.show();
  		
      	// Actualiza mensaje como leido
      	DA.datasource.updateEstado(idMensaje,3);
      	
		msg.clear();
		DA.datasource.getAllRegs("mensaje");
		((BaseAdapter) ad).notifyDataSetChanged();
		
		return true;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Ending on pause discards the activity whenever it leaves the screen, so the next visit
		// runs onCreate again with a new adapter.
		finish();
	}

}
