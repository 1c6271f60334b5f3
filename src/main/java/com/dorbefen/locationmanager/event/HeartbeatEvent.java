package com.dorbefen.locationmanager.event;

public class HeartbeatEvent {
}
