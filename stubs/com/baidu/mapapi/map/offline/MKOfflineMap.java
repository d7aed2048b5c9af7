/*
 * Stand-in for the offline-map manager of the Baidu map SDK (com.baidu.mapapi.map.offline), part of
 * a map SDK that can't be had. The city catalogue comes from stubs/offline-cities.json; the
 * downloads are the process's, shared by every manager: one city downloads at a time (status 1),
 * the others wait (2), pause (3) or are done (4). A download fetches nothing: its ratio advances by
 * ten percent every 100 ms on the main thread, and each step is reported to the listeners.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MKOfflineMap {
    private static final String CATALOGUE = "stubs/offline-cities.json";
    private static final long STEP_MILLIS = 100;
    private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();
    private static final List<MKOfflineMapListener> listeners = new CopyOnWriteArrayList<>();
    /** The catalogue's text, read once; each call parses it anew, since callers change the lists. */
    private static String catalogue;

    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        listeners.add(listener);
        return true;
    }

    /** Releases this manager: its listener hears no more (the downloads go on). */
    public void destroy() {
        listeners.remove(listener);
    }

    /** The catalogue's top level: the base map, cities and provinces with their cities. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        try {
            if (catalogue == null) {
                catalogue = new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8);
            }
            return new ArrayList<>(JSON.parseArray(catalogue, MKOLSearchRecord.class));
        } catch (IOException e) {
            return null;
        }
    }

    /** Every city or province whose name holds the text, null when none does. */
    public ArrayList<MKOLSearchRecord> searchCity(String text) {
        ArrayList<MKOLSearchRecord> found = new ArrayList<>();
        List<MKOLSearchRecord> all = getOfflineCityList();
        for (MKOLSearchRecord record : all == null ? new ArrayList<MKOLSearchRecord>() : all) {
            if (record.cityName.contains(text)) {
                found.add(record);
            }
            if (record.childCities != null) {
                for (MKOLSearchRecord city : record.childCities) {
                    if (city.cityName.contains(text)) {
                        found.add(city);
                    }
                }
            }
        }
        return found.isEmpty() ? null : found;
    }

    private MKOLSearchRecord find(int cityId) {
        List<MKOLSearchRecord> all = getOfflineCityList();
        for (MKOLSearchRecord record : all == null ? new ArrayList<MKOLSearchRecord>() : all) {
            if (record.cityID == cityId) {
                return record;
            }
            if (record.childCities != null) {
                for (MKOLSearchRecord city : record.childCities) {
                    if (city.cityID == cityId) {
                        return city;
                    }
                }
            }
        }
        return null;
    }

    /** Starts or resumes a city's download; it waits while another one runs. */
    public boolean start(int cityId) {
        synchronized (downloads) {
            MKOLUpdateElement element = downloads.get(cityId);
            if (element == null) {
                MKOLSearchRecord record = find(cityId);
                if (record == null) {
                    return false;
                }
                element = new MKOLUpdateElement();
                element.cityID = cityId;
                element.cityName = record.cityName;
                element.serversize = record.dataSize;
                downloads.put(cityId, element);
            } else if (element.status == MKOLUpdateElement.FINISHED) {
                return false;
            }
            element.status = MKOLUpdateElement.WAITING;
            runNext();
            return true;
        }
    }

    public boolean pause(int cityId) {
        synchronized (downloads) {
            MKOLUpdateElement element = downloads.get(cityId);
            if (element == null || element.status == MKOLUpdateElement.FINISHED) {
                return false;
            }
            element.status = MKOLUpdateElement.SUSPENDED;
            runNext();
            return true;
        }
    }

    /** Downloads a done city's newer map anew. */
    public boolean update(int cityId) {
        synchronized (downloads) {
            MKOLUpdateElement element = downloads.get(cityId);
            if (element == null || !element.update) {
                return false;
            }
            element.update = false;
            element.ratio = 0;
            element.size = 0;
            element.status = MKOLUpdateElement.WAITING;
            runNext();
            return true;
        }
    }

    public boolean remove(int cityId) {
        synchronized (downloads) {
            boolean removed = downloads.remove(cityId) != null;
            runNext();
            return removed;
        }
    }

    /** The server has a newer map of a city (what the map service would announce). */
    public static void markUpdated(int cityId) {
        synchronized (downloads) {
            MKOLUpdateElement element = downloads.get(cityId);
            if (element != null && element.status == MKOLUpdateElement.FINISHED) {
                element.update = true;
            }
        }
    }

    /** Copies of every city started, null when none is. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        synchronized (downloads) {
            if (downloads.isEmpty()) {
                return null;
            }
            ArrayList<MKOLUpdateElement> all = new ArrayList<>();
            for (MKOLUpdateElement element : downloads.values()) {
                all.add(element.copy());
            }
            return all;
        }
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        synchronized (downloads) {
            MKOLUpdateElement element = downloads.get(cityId);
            return element == null ? null : element.copy();
        }
    }

    /** Lets the first waiting city download when none does. */
    private static void runNext() {
        for (MKOLUpdateElement element : downloads.values()) {
            if (element.status == MKOLUpdateElement.DOWNLOADING) {
                return;
            }
        }
        for (final MKOLUpdateElement element : downloads.values()) {
            if (element.status == MKOLUpdateElement.WAITING) {
                element.status = MKOLUpdateElement.DOWNLOADING;
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        step(element, this, handler);
                    }
                }, STEP_MILLIS);
                return;
            }
        }
    }

    private static void step(MKOLUpdateElement element, Runnable again, Handler handler) {
        synchronized (downloads) {
            if (downloads.get(element.cityID) != element || element.status != MKOLUpdateElement.DOWNLOADING) {
                return;
            }
            element.ratio = Math.min(100, element.ratio + 10);
            element.size = element.serversize * element.ratio / 100;
            if (element.ratio == 100) {
                element.status = MKOLUpdateElement.FINISHED;
                runNext();
            } else {
                handler.postDelayed(again, STEP_MILLIS);
            }
        }
        for (MKOfflineMapListener listener : listeners) {
            listener.onGetOfflineMapState(0, element.cityID);
        }
    }
}
