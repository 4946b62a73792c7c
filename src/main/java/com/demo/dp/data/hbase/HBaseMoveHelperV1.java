/*
 * Turns a dump of row cells into a script that moves every region of one host to a target server.
 * regionBuild groups each line's cell text by row key, hostAndRegionMap reduces each row to its
 * encoded region and server via getRegion and getHost, then regroups regions by server. main
 * prints the commands for the chosen host and also writes them to a text file named after both
 * servers. Both helpers return an empty string when a cell lacks their marker.
 */
package com.demo.dp.data.hbase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @description  HBase region 的移动助手
 */
public class HBaseMoveHelperV1 {


    public static void main(String[] args) throws IOException {
        // Only the no-argument case is checked; the path, the source host and the target are read
        // from the first three arguments.
        if (args.length == 0) {
            System.out.println("====> error invalid input");
            return;
        }
        System.out.println(Arrays.toString(args));
        String path = args[0];
        String currHost = args[1];
        String targetRegionServer = args[2];
        Path filePath = Paths.get(path);
        List<String> lines = Files.readAllLines(filePath);
        Map<String, List<String>> regionHostMap = regionBuild(lines);
        Map<String, List<String>> hostAndRegionMap = hostAndRegionMap(regionHostMap);

        // write to view first
        Path outputFile = Paths.get("./" + currHost + "-" + "move" + targetRegionServer + ".txt");

        List<String> script = new ArrayList<>();
        // currHost must match the full text after value= in the server cell, for example
        // host1:16020, including any port.
        for (String region : hostAndRegionMap.getOrDefault(currHost, new ArrayList<>())) {
            String cmd = " move '" + region + "', '" + targetRegionServer + "' ";
            System.out.println(cmd);
            script.add(cmd);
        }
        // Files.write with no options creates or truncates the file, so a rerun for the same pair
        // replaces it, and a host with no regions gets an empty file.
        Files.write(outputFile, script, StandardCharsets.UTF_8);

    }

    public static Map<String, List<String>> regionBuild(List<String> lines) {
        Map<String, List<String>> map = new HashMap<>();
        for (String line : lines) {
            String trim = StringUtils.trim(line);
            // Text before the first column= is the row key, and text after it is the cell. A line
            // with a second column= contributes only its first cell.
            String[] columns = trim.split("column=");
            String key = "";
            for (int i = 0; i < columns.length; i++) {
                String cell = columns[i].trim();
                if (i == 0) {
                    key = cell;
                    // A repeated row key keeps its existing list and only logs, so cells from
                    // several lines of one row collect together.
                    if (!map.containsKey(cell)) {
                        List<String> list = new ArrayList<>();
                        map.put(cell, list);
                    } else {
                        System.out.println("exits key");
                    }
                }
                if (i == 1) {
                    map.get(key).add(cell);
                    getRegion(cell);
                }
            }
        }
        return map;
    }


    /**
     * Groups the encoded region names of each row by the server hosting them.
     */
    public static Map<String, List<String>> hostAndRegionMap(Map<String, List<String>> regionHostMap) {
        Map<String, List<String>> map = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : regionHostMap.entrySet()) {
            String region = "";
            String host = "";
            // The last non-blank region and host found among a row's cells win. A row lacking
            // either is filed under an empty string.
            for (String s : entry.getValue()) {
                String regionKey = getRegion(s);
                if (StringUtils.isNoneBlank(regionKey)) region = regionKey;
                String hostKey = getHost(s);
                if (StringUtils.isNoneBlank(hostKey)) host = hostKey;
            }
            if (map.containsKey(host)) {
                map.get(host).add(region);
                // This message appears for the second and later regions of a host, not the first.
                System.out.println("check host:" + host + " ,region:" + region);
            } else {
                List<String> list = new ArrayList<>();
                list.add(region);
                map.put(host, list);
            }
        }
        return map;
    }

    public static String getRegion(String line) {
        String region = "";
        if (line.contains("ENCODED")) {
            int i = line.indexOf("ENCODED =>");
            int end = line.indexOf(", NAME =>");
            // The text between ENCODED => and , NAME => is kept, so ENCODED => abc, NAME => 't1'
            // gives abc. Both markers must be present in that order, or substring throws.
            region = line.substring(i, end).replace("ENCODED =>", "").trim();
        }
        return region;
    }

    public static String getHost(String line) {
        String host = "";
        if (line.contains("info:server")) {
            int i = line.indexOf("value=") + 6;
            // Everything after value= is the host, trimmed, so value=host1:16020 gives
            // host1:16020.
            host = line.substring(i).trim();
        }
        return host;
    }


}
