package com.bellaria.laguniaspilihan;

/** The activity's cache monitor: a type only. */
public class CacheMonitor {
}
