/*
 * Lists service records from the static srv list and turns a tapped record into a readable detail
 * dialog. Both click handlers fetch the row by id from DA.datasource and pass it to datosServicio,
 * which returns text followed by '|' and a flag, then split that result on '|'. A flag of "1"
 * marks the entry as pending in v_servicioPendiente and DA.v_listaPendiente. Any other flag shows
 * the detail and reloads the list through srv.clear(), getAllRegs("servicio") and
 * notifyDataSetChanged. The activity finishes on pause or back.
 */
package com.app.GoTaxista;

import android.app.ListActivity;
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

public class Servicios extends ListActivity{
        
	DB db = null;
	CustomizeDialog customizeDialog = null;
	String servicio;
	public static List<Servicio> srv = new ArrayList<Servicio>();
	public static Adapter ad;
	/**
	 * Holds the detail text of the last entry whose flag was "1"; both click handlers set it and
	 * nothing here clears it.
	 */
	public static String v_servicioPendiente = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setTitle("Servicios");
			DA.otraActividad = this;
    		ad = new Lista(this, srv);
    		setListAdapter((ListAdapter) ad);
    		
    		ListView lv = getListView();
    		
    		// Captura onClick
    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					System.out.println("escoge "+id);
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
    
    // Accion back    
	@Override
	public void onBackPressed(){
			super.onBackPressed();
			finish();
	}

	// Evita pausa
	@Override
	public void onPause() {
			super.onPause();
			finish();
	}
	
	/**
	 * Reads at least 22 '|'-separated fields, skipping several unused ones; a shorter record makes
	 * nextToken throw NoSuchElementException. Optional fields equal to "0" count as empty and are
	 * left out of the text.
	 */
	private String datosServicio (String cadena) {
		
		String msg ="";
		String fecha = "";
		String fechamod = "";
		String tipocancelado = "";

		StringTokenizer tokens = new StringTokenizer(cadena, "|");
		tokens.nextToken();
		String v_clave = tokens.nextToken();
		String v_idServicio = tokens.nextToken();
		
		String v_direccion = tokens.nextToken();
		String v_barrio = tokens.nextToken();
		tokens.nextToken();
		tokens.nextToken();
		String v_apto = tokens.nextToken();
		String v_bloque = tokens.nextToken();
		String v_indicacion = tokens.nextToken();
		
		String v_unidad = tokens.nextToken();
		String v_manzana = tokens.nextToken();
		String v_lugar = tokens.nextToken();
		String v_casa = tokens.nextToken();
		
		String v_descripcion = tokens.nextToken();
		String v_nombre = tokens.nextToken();
		String v_tipo_servicio = tokens.nextToken();
		String v_razonsocial = tokens.nextToken();

		// Address and neighbourhood are added unconditionally; every later field only when it is
		// not "0".
		msg = "Direcci\ufffdn: "+ v_direccion + "\n"
		  		+ "Barrio: "+ v_barrio + "\n";
		
		if (!v_apto.equals("0")) 
			msg += "Apto: "+v_apto + "\n";
		
		if (!v_bloque.equals("0"))
			msg += "Bloque: "+v_bloque + "\n";
		
		if (!v_indicacion.equals("0")) 
			msg += "Indicaci\ufffdn: " + v_indicacion + "\n";

		if (!v_unidad.equals("0")) 
			msg += "Unidad: " + v_unidad + "\n";

		if (!v_manzana.equals("0")) 
			msg += "Manzana: " + v_manzana + "\n";

		if (!v_lugar.equals("0")) 
			msg += "Lugar: " + v_lugar + "\n";

		if (!v_casa.equals("0")) 
			msg += "Casa: " + v_casa + "\n";
			
		if (!v_descripcion.equals("0")) 
			msg += "Descripci\ufffdn: " + v_descripcion + "\n";

		if (!v_nombre.equals("0")) 
			msg += "Nombre: " + v_nombre + "\n";
		
		if (!v_tipo_servicio.equals("0")) 
			msg += "Tipo Servicio: " + v_tipo_servicio + "\n";
		
		if (!v_razonsocial.equals("0")) 
			msg += "Raz\ufffdn Social: " + v_razonsocial + "\n";
		
		tokens.nextToken();
		tokens.nextToken();

		fecha = tokens.nextToken();
		// Any other length leaves fechamod empty, so no date line appears; "12345678901234" would
		// become "Fecha: 1234-56-78 90:12:34".
		if(fecha.length()==14) {
			// Formato yyyyMMddHHmmss
			fechamod = "Fecha: "; 
			fechamod += fecha.substring(0,4) +"-";
			fechamod += fecha.substring(4,6) +"-";
			fechamod += fecha.substring(6,8) + " ";
			fechamod += fecha.substring(8,10)+":";
			fechamod += fecha.substring(10,12)+":";
			fechamod += fecha.substring(12,14);
		}
		
		String TipoCancelado = tokens.nextToken();	
		// The cancellation code is the token right after the date.
		tipocancelado = tipoCancelado (TipoCancelado);
		
		// StringTokenizer treats each character of the delimiter string as a delimiter, so this
		// splits on every single ';'; the state is the second piece, and a record with no ';'
		// throws NoSuchElementException.
		StringTokenizer tokens1 = new StringTokenizer(cadena, ";;");
		tokens1.nextToken();	

		String v_estado = tokens1.nextToken();
		// Servicio por confirmar
		if(v_estado.equals("1") || v_estado.equals("6") || v_estado.equals("7")){
			DA.v_clave = v_clave;
			DA.v_idServicio = v_idServicio;
			msg += fechamod+tipocancelado+"|"+v_estado;	
		}
		else {
			// Other states get a readable label and the flag "0", so state "4" adds "Estado:
			// Rechazado" and ends with "|0".
			msg += fechamod+tipocancelado+"\n"+ "Estado: "+tipoEstado(v_estado) +"|0";
		}
		return msg;
	}
	
	private String tipoCancelado (String msg) {
		// Codes 0 to 5 map to a label prefixed with a newline so it lands on its own line after
		// the date; any other code yields an empty string.
		msg = msg.equals("0") ? "\nNo Atienden" :
			msg.equals("1") ? "\nNo Pidieron" :
				msg.equals("2") ? "\nSe Fueron" :
					msg.equals("3") ? "\nDirecci\ufffdn Errada" :
						msg.equals("4") ? "\nPasajero Alicorado" :
							msg.equals("5") ? "\nCall Center" : "";
		return msg;	
	}
	
	/**
	 * Unlisted codes, such as "2" or "3", come back unchanged and are shown as they are after
	 * "Estado: ".
	 */
	private String tipoEstado (String msg) {
		
		if (msg.equals("1"))
			msg = "por Confirmar";
		else if (msg.equals("6"))
			msg = "Cumplido por Confirmar";
		else if (msg.equals("7"))
			msg = "Cancelado por Confirmar";
		else if (msg.equals("0"))
			msg = "Cumplido Confirmado";
		else if (msg.equals("4"))
			msg = "Rechazado";
		else if (msg.equals("5"))
			msg = "Cancelado Confirmado";
		
		return msg;
	}
			
	protected void onListItemClick(View v, int position, long id) {
		
		String smss = DA.datasource.selectRegistro(id,"servicio");
		String servicio = datosServicio(smss);
		StringTokenizer tokens = new StringTokenizer(servicio, "|");
		servicio = tokens.nextToken();		
  		// Only the flag "1" marks a pending service; this branch shows the dialog but does not
  		// reload srv.
  		if(tokens.nextToken().equals("1")){
			v_servicioPendiente = servicio;   			
			DA.v_listaPendiente = true;
			this.customizeDialog = new CustomizeDialog(this);
	  		this.customizeDialog.setTitle("Servicio Pendiente");
	  		this.customizeDialog.setMessage(servicio);
	      	this.customizeDialog.show();
  		}
  		else {
  			this.customizeDialog = new CustomizeDialog(this);
	  		this.customizeDialog.setTitle("Servicio");
	      	this.customizeDialog.setMessage(servicio);
	      	this.customizeDialog.show();
	  		
	      	srv.clear();
			DA.datasource.getAllRegs("servicio");
			((BaseAdapter) ad).notifyDataSetChanged();   		
  		}           
	}

	/**
	 * Unlike a tap, a long press on a pending entry only records it and shows no dialog; returning
	 * true consumes the event so the tap listener does not also run.
	 */
	protected boolean onLongListItemClick(View v, int position, long id) {
		
		String smss = DA.datasource.selectRegistro(id,"servicio");
		String servicio = datosServicio(smss);
		StringTokenizer tokens = new StringTokenizer(servicio, "|");
		servicio = tokens.nextToken();		
  		if(tokens.nextToken().equals("1")){
			v_servicioPendiente = servicio;   			
			DA.v_listaPendiente = true;
  		}
  		else {
  			this.customizeDialog = new CustomizeDialog(this);
	  		this.customizeDialog.setTitle("Detalle del Servicio");
	      	this.customizeDialog.setMessage(servicio);
	      	this.customizeDialog.show();
	      	srv.clear();
			DA.datasource.getAllRegs("servicio");
			((BaseAdapter) ad).notifyDataSetChanged();   		
  		}  
		return true;
	}	
}
