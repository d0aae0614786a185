/*
 * Describes one configured vehicle: engine figures, fuel type, gearbox and adapter mode. A
 * CarObjectBuilder gathers the values and replaces empty or out-of-range input with defaults;
 * build() or buildTest() then creates the one CarObject each builder allows. Most fields are
 * final, while protocol, scaleFactor, gears and engineInfo stay mutable through setters. The
 * constructor also creates a ConsumptionValidator bound to the new object, and it fills an empty
 * display name from a string read through AppBase.getAppContext().
 */
package app.car.model;

import app.car.AppResourceIds;
import app.lifecycle.AppBase;

public class CarObject
{
  public enum AdapterType
  {
    PRO,
    UNI,
    GPS,
    ELM
  }

  @SuppressWarnings("synthetic-access")
  public static final class CarObjectBuilder
  {
    /**
     * Guards both build() and buildTest(). Whichever runs first sets it, and any later call to
     * either one throws IllegalStateException.
     */
    private boolean built = false;

    AdapterType connectionMode = AdapterType.UNI;
    String name = "fz1";
    String displayName = "";
    /**
     * isPetrol() treats 1 as petrol. 2 is the only other value that setFuelType accepts.
     */
    int fuelType = 1;
    /**
     * The builder has no setter for this field. After build, CarObject.setScaleFactor changes it.
     */
    float scaleFactor = 1f;
    int displacement = 1000;
    int maxRpm = 8000;
    int ps = 100;
    int maxTorque = 100;
    int motorId = 00;
    /**
     * Stays 0 when setOemId is never called.
     */
    int  oemId;

    GearRatios gears = new GearRatios();
    String aspiration = "-";
    String cylinders = "-";
    String injection = "-";
    PidSupport engineInfo = new PidSupport();

    public void setConnectionMode(AdapterType connectionMode)
    {
      this.connectionMode = connectionMode;
    }

    public void setAspiration(String aspiration)
    {
      // An empty string becomes "-". Null is stored as is, because "".equals(null) is false.
      this.aspiration = "".equals(aspiration) ? "-" : aspiration;
    }

    public void setName(String name)
    {
      // Empty input keeps the previous name, which is "fz1" by default. Null passes the check and
      // is stored.
      if (!"".equals(name))
        this.name = name;
    }

    public void setDisplayName(String displayName)
    {
      // A null or empty value here is resolved later, in the CarObject constructor.
      this.displayName = displayName;
    }

    public void setGears(GearRatios gears)
    {
      this.gears = gears;
    }

    public void setCylinders(String cylinders)
    {
      this.cylinders = "".equals(cylinders) ? "-" : cylinders;
    }

    public void setInjection(String injection)
    {
      this.injection = "".equals(injection) ? "-" : injection;
    }

    public void setOemId(int oemId)
    {
      this.oemId = oemId;
    }

    public void setDisplacement(int displacement)
    {
      // Non-positive input falls back to 1000. The same fallback pattern applies to maxTorque and
      // ps (100) and to maxRpm at or below 1000 (8000).
      this.displacement = displacement <= 0 ? 1000 : displacement;
    }

    public void setFuelType(int fuelType)
    {
      // Any other value resets to 1. Example: an input of 3 stores 1.
      if (fuelType == 1 || fuelType == 2)
        this.fuelType = fuelType;
      else
        this.fuelType = 1;
    }

    public void setMaxTorque(int maxTorque)
    {
      this.maxTorque = maxTorque <= 0 ? 100 : maxTorque;
    }

    public void setPs(int ps)
    {
      this.ps = ps <= 0 ? 100 : ps;
    }

    public void setMaxRpm(int maxRpm)
    {
      this.maxRpm = maxRpm <= 1000 ? 8000 : maxRpm;
    }

    public void setMotorId(int motorId)
    {
      this.motorId = motorId;
    }

    public CarObject build()
    {
      if (!built)
      {
        built = true;
        return new CarObject(this, false);
      }
      else
      {
        throw new IllegalStateException("mit diesem Builder wurde schon ein COB erschaffen");
      }
    }

    /**
     * Works like build(), but marks the result for isTest(). It shares the same built flag, so
     * only one of the two can ever succeed.
     */
    public CarObject buildTest()
    {
      if (!built)
      {
        built = true;
        return new CarObject(this, true);
      }
      else
        throw new IllegalStateException("mit diesem Builder wurde schon ein COB erschaffen");
    }
  }

  final boolean test;

  final String name;

  final String displayName;


  /**
   * The builder does not set this field, so it stays 0 until setProtocol is called.
   */
  int protocol;


  final int displacement;

  final int ps;

  final int kw;

  float scaleFactor = 1f;


  final int fuelType;

  GearRatios gears;

  final int maxRpm;

  final int maxTorque;

  final int motorId;

  final String cylinders;

  PidSupport engineInfo;

  final String aspiration;

  final int oemId;

  final ConsumptionValidator adapter;

  CarObject(CarObjectBuilder builder, boolean test)
  {
    fuelType = builder.fuelType;
    scaleFactor = builder.scaleFactor;
    displacement = builder.displacement;
    name = builder.name;
    connectionMode = builder.connectionMode;
    maxRpm = builder.maxRpm;
    ps = builder.ps;
    // Example: ps 150 gives 150 / 1.359622 = 110.32, which rounds to 110.
    kw = (int)Math.round(ps / 1.359622D);
    maxTorque = builder.maxTorque;
    cylinders = builder.cylinders;
    aspiration = builder.aspiration;
    gears = builder.gears;
    engineInfo = builder.engineInfo;
    motorId = builder.motorId;
    oemId = builder.oemId;
    // A null or empty display name is replaced by the default display name string, read through
    // AppBase.getAppContext().
    if (builder.displayName == null || builder.displayName.equals(""))
    {
      displayName = AppBase.getAppContext().getString(AppResourceIds.defaultDisplayName);
    }
    else
    {
      displayName = builder.displayName;
    }

    this.test = test;

    // Created last, so the validator receives an object whose fields are all assigned.
    adapter = new ConsumptionValidator(this);
  }


  public ConsumptionValidator getAdapter()
  {
    return adapter;
  }

  public String getAspiration()
  {
    return aspiration;
  }

  public float getScaleFactor()
  {
    return scaleFactor;
  }

  /**
   * Assigned from the builder, where it defaults to UNI.
   */
  final AdapterType connectionMode;

  public String getName()
  {
    return name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public GearRatios getGears()
  {
    return gears;
  }

  public int getOemId()
  {
    return oemId;
  }

  public int getDisplacement()
  {
    return displacement;
  }

  public int getMaxTorque()
  {
    return maxTorque;
  }

  public int getKw()
  {
    return kw;
  }

  public int getPs()
  {
    return ps;
  }


  public int getMaxRpm()
  {
    return maxRpm;
  }

  public int getMotorId()
  {
    return motorId;
  }

  public String getCylinders()
  {
    return cylinders;
  }

  public PidSupport getEngineInfo()
  {
    return engineInfo;
  }

  public int getProtocol()
  {
    return protocol;
  }

  public AdapterType getConnectionMode()
  {
    return connectionMode;
  }

  /**
   * Only fuelType 1 counts as petrol. BtPacket uses this to choose between its petrol formulas and
   * its other formulas.
   */
  public boolean isPetrol()
  {
    return fuelType == 1;
  }

  public boolean isTest()
  {
    return test;
  }

  public boolean isCanBus()
  {
    // Checks protocol through Protocols.isValidProtocol.
    return Protocols.isValidProtocol(protocol);
  }

  /**
   * BtPacket reads this value in its constructor, so a change affects only packets built
   * afterwards.
   */
  public void setScaleFactor(float scaleFactor)
  {
    this.scaleFactor = scaleFactor;
  }

  /**
   * BtPacket looks up the gear when it is constructed, so a new table applies only to later
   * packets.
   */
  public void setGears(GearRatios gears)
  {
    this.gears = gears;
  }

  public void setEngineInfo(PidSupport pidInfo)
  {
    engineInfo = pidInfo;
  }

  public void setProtocol(int protocol)
  {
    this.protocol = protocol;
  }




  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("CarObject: ");

    sb.append(this.name);
    sb.append(' ');
    sb.append('\'');
    sb.append(this.displayName);
    sb.append('\'');
    sb.append(' ');

    sb.append((connectionMode == AdapterType.PRO) ? "[pro]" : (connectionMode == AdapterType.UNI) ? "[uni]" : "[gps]");

    if (fuelType == 1)
      sb.append(" Benzin\n");
    else if (fuelType == 2)
      sb.append(" Diesel\n");

    sb.append(this.displacement);
    sb.append(" ccm ");
    sb.append(this.ps);
    sb.append(" PS @ ");
    sb.append(this.maxRpm);
    sb.append(" - ");
    sb.append(this.maxTorque);
    sb.append(" MotorID ");
    sb.append(this.motorId);
    sb.append("\n");

    // Prints the midpoint bounds ratio2 to ratio9 from the gears object, each labelled by its
    // neighbouring gear pair. gears must not be null here.
    sb.append("Gänge ");
    sb.append(gears.gearCount);
    sb.append(" Gang ");
    sb.append(gears.isAutomatic() ? "automatik " : "manuell ");
    sb.append("\n1 zu 2 ");
    sb.append(gears.ratio2);
    sb.append("\n2 zu 3 ");
    sb.append(gears.ratio3);
    sb.append("\n3 zu 4 ");
    sb.append(gears.ratio4);
    sb.append("\n4 zu 5 ");
    sb.append(gears.ratio5);
    sb.append("\n5 zu 6 ");
    sb.append(gears.ratio6);
    sb.append("\n6 zu 7 ");
    sb.append(gears.ratio7);
    sb.append("\n7 zu 8 ");
    sb.append(gears.ratio8);
    sb.append("\n8 zu 9 ");
    sb.append(gears.ratio9);
    sb.append("\n");

    return sb.toString();
  }
}
