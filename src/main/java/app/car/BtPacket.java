/*
 * Turns one sample of engine readings into an immutable packet with derived values. Callers fill a
 * BtPacketBuilder with a timestamp, a CarObject and whichever readings they have, then call
 * build(). The constructor reads the builder's fields and uses the CarObject's fuel type,
 * displacement, scale factor and gears to derive schubbetrieb, overrun, consumption, power,
 * torque, throttle and gear, then copies the raw readings. Readings that were never set keep a
 * sentinel, -1 or NaN, and most getters report a missing value as -1000.
 */
package app.car;

import app.car.model.CarObject;

public class BtPacket
{
  /**
   * Collects raw readings for one packet. Each field's default is the exact sentinel that the
   * BtPacket constructor tests to tell a missing reading from a real one.
   */
  public static class BtPacketBuilder
  {
    final long timestamp;
    /**
     * -1 marks an unset value in each of the -1 fields. The setters for all nine of these fields
     * ignore NaN, so an unset field keeps its -1.
     */
    float rpm = -1f;
    float speedKmh = -1f;
    float throttle = -1f;
    float maf = -1f;
    float map = -1f;
    float lambda = -1f;
    float o2Voltage = -1f;
    float load = -1f;
    /**
     * NaN marks an unset value in these fields. Their setters store any input, NaN included, and
     * the getters map NaN to -1000.
     */
    float zwinkel = Float.NaN;
    float intakeTemp = Float.NaN;
    float katTemp = Float.NaN;
    float airPressure = Float.NaN;
    float voltage = Float.NaN;
    float fuelPressure = Float.NaN;
    float coolantTemp = Float.NaN;
    float oilTemp = Float.NaN;
    float boostPressure = Float.NaN;
    float powerKw = -1f;
    /**
     * Must not be null, because the BtPacket constructor calls carObject.isPetrol() before
     * anything else.
     */
    CarObject carObject;

    public BtPacketBuilder(long timestamp, CarObject carObject)
    {
      this.timestamp = timestamp;
      this.carObject = carObject;
    }

    public BtPacketBuilder checkValue(float f)
    {
      if (Float.isNaN(f))
      {
      }
      return this;
    }

    public BtPacketBuilder setFuelPressure(float val)
    {
      this.fuelPressure = val;
      return this;
    }

    public BtPacketBuilder setAirPressure(float airPressure)
    {
      this.airPressure = airPressure;
      return this;
    }

    public BtPacketBuilder setCoolantTemp(float val)
    {
      this.coolantTemp = val;
      return this;
    }

    public BtPacketBuilder setVoltage(float voltage)
    {
      this.voltage = voltage;
      return this;
    }

    public BtPacketBuilder setMaf(float maf)
    {

        // Ignoring NaN keeps the -1 sentinel, which the consumption code tests to choose between
        // this measured value and the map-based estimate.
        if (Float.isNaN(maf)) 
              return this;
      this.maf = maf;
      return this;
    }

    public BtPacketBuilder setPowerKw(float powerKw)
    {
      if (Float.isNaN(powerKw))
        return this;
      this.powerKw = powerKw;
      return this;
    }

    public BtPacketBuilder setThrottle(float throttle)
    {
        if (Float.isNaN(throttle)) 
              return this;
      this.throttle = throttle;
      return this;
    }

    public BtPacketBuilder setIntakeTemp(float param)
    {
      this.intakeTemp = param;
      return this;
    }

    public BtPacketBuilder setOilTemp(float param)
    {
      this.oilTemp = param;
      return this;
    }

    public BtPacketBuilder setLoad(float load)
    {

      if (Float.isNaN(load)) 
            return this;

      this.load = load;
      return this;
    }

    public BtPacketBuilder setKatTemp(float param)
    {
      this.katTemp = param;
      return this;
    }

    public BtPacketBuilder setMap(float map)
    {
      if (Float.isNaN(map)) 
        return this;
      this.map = map;
      return this;
    }

    public BtPacketBuilder setRpm(float rpm)
    {
      if (Float.isNaN(rpm)) 
          return this;
      this.rpm = rpm;
      return this;
    }

    public BtPacketBuilder setLambda(float lambda)
    {
        if (Float.isNaN(lambda)) 
              return this;
      this.lambda = lambda;
      return this;
    }

    public BtPacketBuilder setO2Voltage(float o2Voltage)
    {
         if (Float.isNaN(o2Voltage)) 
                 return this;
      this.o2Voltage = o2Voltage;
      return this;
    }

    public BtPacketBuilder setSpeedKmh(float speedKmh)
    {
         if (Float.isNaN(speedKmh)) 
              return this;
      this.speedKmh = speedKmh;
      return this;
    }

    public BtPacketBuilder setBoostPressure(float boostPressure)
    {
        this.boostPressure = boostPressure;
      return this;
    }

    public BtPacketBuilder setZwinkel(float zwinkel)
    {
      this.zwinkel = zwinkel;
      return this;
    }

    /**
     * Can be called more than once. Each call makes a new BtPacket from the builder's current
     * fields.
     */
    public BtPacket build()
    {
      return new BtPacket(this);
    }

  }

  /**
   * Set to 1 when rpm was set and nonzero, 0 when rpm was exactly 0, and -1 when rpm was unset. It
   * is derived apart from schubbetrieb.
   */
  private final int overrun;

  /**
   * When true, consumption, power and torque are all stored as 0.
   */
  private final boolean schubbetrieb;

  /**
   * Holds -1000 when inputs are missing and positive infinity below 7 km/h. Otherwise it is capped
   * at 999.9.
   */
  private final float consumptionL100km;

  /**
   * Holds -1000 when inputs are missing. Otherwise it is capped at 999.9 and then multiplied by
   * the car's getScaleFactor().
   */
  private final float consumptionLph;

  private final float powerKw;

  private final float torque;


  private final float speedKmh;

  private final float throttle;

  private final float map;

  private final float maf;

  private final float zwinkel;

  private final float intakeTemp;

  private final float katTemp;

  private final float airPressure;

  private final float rpm;

  private final float lambda;

  private final float load;
  
  private final float voltage;

  private final float fuelPressure;

  private final float coolantTemp;

  private final float oilTemp;

  private final float boostPressure;

  private final long timestamp;

  /**
   * Stays 0 unless both rpm and speed are positive.
   */
  private final int gear;

  private final boolean isPetrol;

  /**
   * Order matters here. schubbetrieb must be settled first, because the consumption block and the
   * power block both read it, and the final lambda field is assigned inside that first block.
   */
  BtPacket(BtPacketBuilder builder)
  {
    if (builder.rpm == 0f)
      overrun = 0;
    else if (builder.rpm == -1f)
      overrun = -1;
    else
      overrun = 1;

    
    // Petrol counts as overrun when builder.lambda is above 1.95. Without builder.lambda, it counts
    // as overrun only when builder.o2Voltage is exactly 0, so an unset -1 counts as not overrun.
    if (builder.carObject.isPetrol())
    {
      if (builder.lambda != -1f)
      {
        lambda = builder.lambda;
        if (lambda > 1.95)
          schubbetrieb = true;
        else
          schubbetrieb = false;
      }
      else
      {
        // -1000 marks lambda as missing in the stored field, and getLambda returns it unchanged.
        lambda = -1000;
        if (builder.o2Voltage != 0f)
          schubbetrieb = false;
        else
          schubbetrieb = true;
      }
    }
    else
    {
      // Diesel counts as overrun when load or maf is exactly 0. The -1 defaults are
      // nonzero, so unset values count as not overrun.
      if (builder.load != 0f && builder.maf != 0f)
        schubbetrieb = false;
      else
        schubbetrieb = true;
      if (builder.lambda != -1f)
        lambda = builder.lambda;
      else
        lambda = -1000;
    }

    if (schubbetrieb)
    {
      this.consumptionL100km = 0;
      this.consumptionLph = 0;
    }
    
    else if (builder.speedKmh != -1f && (builder.map != -1f || builder.maf != -1f))
    {
      // Petrol always goes on. Diesel also needs builder.load.
      if (builder.carObject.isPetrol() || builder.load != -1f)
      {
        // Holds either the measured maf or the map estimate. Both feed the same lph formulas
        // below.
        double airFlow;
        double lastStep;
        // Without maf, the estimate is map * rpm / kelvin / 120 * 0.80 *
        // displacement/1000 * 3.4845. Example: 50 and 2000 at intakeTemp 20 with 1000 ccm gives
        // 100000/293.15/120 = 2.843, then *0.8 = 2.274, then *3.4845 = 7.92.
        if (builder.maf == -1)
        {
          float kelvin;
          // builder.intakeTemp is taken as degrees Celsius, and 20 degrees is used when it is NaN.
          if (Float.isNaN(builder.intakeTemp))
            kelvin = 293.15f;
          else
            kelvin = builder.intakeTemp + 273.15f;
          airFlow = (builder.map * builder.rpm) / kelvin / 120.0;
          final double VOLUMETRIC_EFFICIENCY = 0.80;

          airFlow = airFlow * VOLUMETRIC_EFFICIENCY;
          airFlow *= builder.carObject.getDisplacement() / 1000D;
          lastStep = 3.4845;
          airFlow *= lastStep;
        }
        else
        {
          airFlow = builder.maf;
        }

        double lph;
          if (builder.carObject.isPetrol())
          {
            final double FUEL_GRAMS_PER_LITRE = 720.0;
            final double AF_RATIO = 14.7;
            // Petrol: airFlow*3600 / (lambda*14.7*720). When lambda is unset, a divisor lambda of 1
            // avoids dividing by zero. Example: airFlow 10 with lambda unset gives 36000/10584 = 3.40.
            lph = airFlow * 3600;
            double lambda;
            if (builder.lambda == -1f || builder.lambda == -1000f)
              lambda = 1;
            else
              lambda = builder.lambda;
            lph = lph / (lambda * AF_RATIO * FUEL_GRAMS_PER_LITRE);
          }
          else
          {
            // Diesel: airFlow * load * 0.0026. Example: airFlow 50 at load 40 gives 5.2.
            lph = airFlow * (builder.load * 0.0026);
          }

          
          // The same cap is applied to l100km further down.
          final double maxValue = 999.9d;
          final float verbrauch_lph;
          // A negative lph takes the lower branch and is stored as its absolute value. For
          // example, -5 becomes 5.
          if (lph > maxValue)
            verbrauch_lph = (float)maxValue;
          else
            verbrauch_lph = (float)Math.abs(lph);
          // Example: lph 3.40 with a scale factor of 1.1 gives 3.74.
          consumptionLph = verbrauch_lph * builder.carObject.getScaleFactor();


        // Below 7 km/h there is no division by speed, and positive infinity is stored instead.
        if (builder.speedKmh < 7)
          consumptionL100km = Float.POSITIVE_INFINITY;
        else
        {
          // Example: 3.74 l/h at 50 km/h gives 3.74 / 50 * 100 = 7.48.
          final double l100km = consumptionLph / builder.speedKmh * 100f;
          consumptionL100km = (float)Math.abs(l100km > maxValue ? maxValue : l100km);
        }
      }
      else
      {
        // Without load the diesel formula cannot run, so both figures get the -1000 missing
        // marker.
        consumptionL100km = -1000;
        consumptionLph = -1000;
      }
    }
    else
    {
      // Reached when speed is unset, or when both map and maf are unset.
      consumptionL100km = -1000;
      consumptionLph = -1000;
    }


    if (!schubbetrieb)
    {
      if (builder.powerKw != -1f)
      {
        if (builder.rpm != -1f)
        {
          // Below 1000 rpm, power and torque are both stored as 0, not as missing.
          if (builder.rpm < 1000f)
          {
            powerKw = 0f;
            torque = 0f;
          }
          else
          {
            // Torque comes from power and engine speed. Example: 100 kW at 4000 rpm gives 6000000
            // / 25132.7 = 238.7.
            torque = 60000f * builder.powerKw / (builder.rpm * 2f * (float)Math.PI);
            powerKw = builder.powerKw;
          }
        }
        else
        {
          // With builder.rpm unset, power is kept but torque is marked missing.
          torque = -1000f;
          powerKw = builder.powerKw;
        }
      }
      else
      {
        powerKw = -1000f;
        torque = -1000f;
      }
    }
    else
    {
      // Under schubbetrieb both are zeroed, whatever power was reported.
      torque = 0f;
      powerKw = 0f;
    }

    // Petrol passes builder.throttle through even when it is -1. Diesel falls back to
    // builder.load and then to 0.
    if (builder.carObject.isPetrol())
    {
      throttle = builder.throttle;
    }
    else
    {
      if (builder.throttle >= 0)
        throttle = builder.throttle;
      else if (builder.load >= 0)
        throttle = builder.load;
      else
        throttle = 0;
    }

    rpm = builder.rpm;

    speedKmh = builder.speedKmh;

    maf = builder.maf;

    map = builder.map;
    
    zwinkel = builder.zwinkel;

    intakeTemp = builder.intakeTemp;

    katTemp = builder.katTemp;

    airPressure = builder.airPressure;

    voltage = builder.voltage;

    fuelPressure = builder.fuelPressure;

    coolantTemp = builder.coolantTemp;

    oilTemp = builder.oilTemp;

    boostPressure = builder.boostPressure;

    timestamp = builder.timestamp;

    // The guard keeps a zero or negative rpm out of getGearIndex, which divides by rpm.
    if (rpm > 0 && speedKmh > 0)
      gear = builder.carObject.getGears().getGearIndex(builder.speedKmh, builder.rpm);
    else
      gear = 0;

    isPetrol = builder.carObject.isPetrol();

    load = builder.load;
  }


  public long getTimestamp()
  {
    return timestamp;
  }

  public float getConsumptionL100km()
  {
    return consumptionL100km;
  }

  public float getConsumptionLph()
  {
    return consumptionLph;
  }

  /**
   * Any negative stored torque, the -1000 marker included, comes back as -1000. The value is
   * widened to double.
   */
  public double getTorque()
  {
    if (torque < 0)
      return -1000;
    return torque;
  }

  public int getGear()
  {
    return gear;
  }

  public float getIntakeTemp()
  {
    if (Float.isNaN(intakeTemp))
      return -1000;
    return intakeTemp;
  }

  public float getLambda()
  {
    // The constructor already stores -1000 when lambda is missing. This check also maps a stored -1.
    if (lambda == -1)
      return -1000;
    return lambda;
  }

  public float getRpm()
  {
    if (rpm == -1)
      return -1000;
    return rpm;
  }

  /**
   * Any negative speed maps to -1000, not only the -1 sentinel.
   */
  public float getSpeedKmh()
  {
    if (speedKmh < 0)
      return -1000;
    return speedKmh;
  }

  public float getKatTemp()
  {
    if (Float.isNaN(katTemp))
      return -1000;
    return katTemp;
  }

  public float getMaf()
  {
    if (maf == -1)
      return -1000;
    return maf;
  }

  public float getMap()
  {
    if (map == -1f)
      return -1000;
    return map;
  }

  public float getAirPressure()
  {
    if (Float.isNaN(airPressure))
      return -1000;
    return airPressure;
  }

  public double getPowerKw()
  {
    if (powerKw < 0)
      return -1000;
    return powerKw;
  }

  /**
   * Returns the raw 1, 0 or -1, with no -1000 mapping.
   */
  public int getOverrun()
  {
    return overrun;
  }

  public float getVoltage()
  {
    if (Float.isNaN(voltage))
      return -1000;
    return voltage;
  }

  public float getOilTemp()
  {
    if (Float.isNaN(oilTemp))
      return -1000;
    return oilTemp;
  }

  public float getFuelPressure()
  {
    if (Float.isNaN(fuelPressure))
      return -1000;
    return fuelPressure;
  }

  public float getLoad()
  {
    if (load == -1f)
      return -1000;
    return load;
  }

  public float getThrottle()
  {
    // This is where petrol's passed-through -1 is turned into -1000.
    if (throttle == -1)
      return -1000;
    return throttle;
  }

  public float getCoolantTemp()
  {
    return (Float.isNaN(coolantTemp)) ? -1000 : coolantTemp;
  }

  public float getBoostPressure()
  {
    return (Float.isNaN(boostPressure)) ? -1000 : boostPressure;
  }
  
  public float getZwinkel()
  {
    return (Float.isNaN(zwinkel)) ? -1000 : zwinkel;
  }

  /**
   * Uses its own labels rather than the field names. It prints the stored values without the -1000
   * mapping that the getters apply.
   */
  @Override
  public String toString()
  {
    return "BtWertepaket [schubbetrieb=" + schubbetrieb + ", verbrauch_l100km=" + consumptionL100km + ", verbrauch_lph=" + consumptionLph
        + ", leistung_kW=" + powerKw + ", drehmoment=" + torque + ", rpm=" + rpm + ", kmh=" + speedKmh + ", throttle=" + throttle + ", maf=" + maf
        + ", map=" + map + ", lambda=" + lambda + ", zwinkel=" + zwinkel + ", intake_temp=" + intakeTemp + ", kat_temp=" + katTemp
        + ", luftdruck=" + airPressure + ", spannung=" + voltage + ", benzindruck=" + fuelPressure
        + ", gang=" + gear + ", clv=" + load + ", cooltemp=" + coolantTemp + ", oiltemp=" + oilTemp + ", timestamp=" + timestamp
        + ", isBenzin=" + isPetrol + "]";
  }

}
