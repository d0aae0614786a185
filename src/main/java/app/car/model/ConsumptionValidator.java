/*
 * Decides whether a car's adapter and reported engine data allow consumption to be computed. Only
 * PRO adapters pass. After that, petrol cars need positive firstPid12, firstPid76, and at least
 * one of firstPid16 or firstPid4, while other fuel types need firstPid12 and firstPid4.
 */
package app.car.model;

public class ConsumptionValidator
{
  CarObject carObject;

  public ConsumptionValidator(CarObject carObject)
  {
    this.carObject = carObject;
  }

  public boolean isValid()
  {
    if (carObject.getConnectionMode() != CarObject.AdapterType.PRO)
      return false;
    else if (carObject.isPetrol())
    {
      boolean ok = true;

      if (carObject.getEngineInfo().firstPid12() <= 0)
        ok = false;

      // Either of these two values being positive is enough.
      if (carObject.getEngineInfo().firstPid16() <= 0 && carObject.getEngineInfo().firstPid4() <= 0)
        ok = false;

      if (carObject.getEngineInfo().firstPid76() <= 0)
        ok = false;

      return ok;
    }

    else
    {
      boolean ok = true;

      if (carObject.getEngineInfo().firstPid12() <= 0)
        ok = false;

      if (carObject.getEngineInfo().firstPid4() <= 0)
        ok = false;

      return ok;
    }
  }
}
