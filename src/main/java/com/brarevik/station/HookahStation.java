/*
 * Ties a HookahData to one block, passes water, filling, puffing and charge queries straight to
 * it, and keeps a per-player puff cooldown itself. The location is reduced to whole block
 * coordinates, and equality and hashing use only world and block position. Callers check canPuff
 * before a puff and call recordPuff to start that player's cooldown, because canPuff alone records
 * nothing.
 */
package com.brarevik.station;

import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.HookahData;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

public class HookahStation {

    private final Location location;
    private final HookahData data;
    private UUID displayEntityId;
    /**
     * Time of each player's last puff in epoch milliseconds, keyed by player UUID.
     */
    private final Map<UUID, Long> playerCooldowns = new HashMap<>();
    private static final long PUFF_COOLDOWN_MS = 3000;

    public HookahStation(Location location) {
        this.location = normalizeLocation(location);
        this.data = new HookahData();
    }

    /**
     * Keeps the given data object as this station's state instead of creating a new one.
     */
    public HookahStation(Location location, HookahData data) {
        this.location = normalizeLocation(location);
        this.data = data;
    }

    public Location getLocation() { return location; }
    public HookahData getData() { return data; }
    public UUID getDisplayEntityId() { return displayEntityId; }
    public void setDisplayEntityId(UUID id) { this.displayEntityId = id; }

    public boolean canPuff(UUID playerUuid) {
        Long last = playerCooldowns.get(playerUuid);
        // A player who has never puffed here may puff.
        if (last == null) return true;
        // E.g. a puff recorded 2 999 ms ago is refused, and one recorded 3 000 ms ago is allowed.
        return (System.currentTimeMillis() - last) >= PUFF_COOLDOWN_MS;
    }

    public void recordPuff(UUID playerUuid) {
        // Overwrites any earlier time for the player, so the cooldown restarts from now.
        playerCooldowns.put(playerUuid, System.currentTimeMillis());
    }

    public boolean isReady() { return data.isReady(); }
    public void addWater() { data.addWater(); }
    public void fill(CigaretteType type) { data.fill(type); }
    public void fillBlend(BlendData blend) { data.fillBlend(blend); }
    public void puff() { data.puff(); }
    public boolean hasWater() { return data.hasWater(); }
    public int getChargesLeft() { return data.getChargesLeft(); }
    public CigaretteType getFlavorType() { return data.getFlavorType(); }
    public BlendData getBlendData() { return data.getBlendData(); }
    public boolean isBlend() { return data.isBlend(); }

    private Location normalizeLocation(Location loc) {
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HookahStation that = (HookahStation) o;
        return location.getBlockX() == that.location.getBlockX()
            && location.getBlockY() == that.location.getBlockY()
            && location.getBlockZ() == that.location.getBlockZ()
            && Objects.equals(location.getWorld(), that.location.getWorld());
    }

    @Override
    public int hashCode() {
        return Objects.hash(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
