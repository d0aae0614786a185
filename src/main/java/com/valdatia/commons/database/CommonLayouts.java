/*
 * Exposes the layout id update_vehicle_info from R.layout as a database-package constant.
 */
package com.valdatia.commons.database;

import com.valdatia.drivedeck.home.R;

public final class CommonLayouts
{
    public static final int update_vehicle_info = R.layout.update_vehicle_info;
}
