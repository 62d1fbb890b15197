/*
 * Holds a Station together with an int transmitter index, both public fields set by the
 * constructor.
 */
package com.daldedor.radioapp.station;

import com.daldedor.radioapp.Station;

public class StationAndTransmitter
{
	public Station objStation;
	public int intTransmitterIndex;
	
	public StationAndTransmitter(Station objStation, int intTransmitterIndex)
	{
		this.objStation = objStation;
		this.intTransmitterIndex = intTransmitterIndex;
	}
}
