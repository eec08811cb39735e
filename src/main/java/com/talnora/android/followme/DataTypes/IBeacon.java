/*
 * Plain holder for one beacon's synced fields: identifiers, names and labels, major and minor
 * numbers, detection and edit timestamps, deleted and activated flags, and a linked Beacon data
 * object.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.Beacon;

import java.util.Date;

public class IBeacon {

    public String serverId;
    public long version;
    public String guid;
    public String externalId;
    public String rev;
    public String name;
    public String physicalLabel;
    public Date lastDetected;
    public int majorVersion;
    public int minorVersion;
    public String groupName;
    public Date created;
    public Date updated;
    public String extendedAttributes;
    public boolean deleted;
    public boolean activated;
    public Beacon data;

}
