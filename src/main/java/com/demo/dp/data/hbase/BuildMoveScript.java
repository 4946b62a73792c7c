/*
 * Reads a text dump of rows, pairs each line holding the info:sn column with the line after it,
 * and groups the rebuilt region names by host. main passes the file's lines to buildRs2RegionMap,
 * which asks getHostAndRegionPrefix for each matched line's host and leading name part. It then
 * prints one move command per region of the chosen host, aimed at the target server. Nothing is
 * written to disk, and any exception is printed rather than rethrown.
 */
package com.demo.dp.data.hbase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildMoveScript {

    public static void main(String[] args) {
        String filePath = args.length == 0 ? "./all_region.tmp" : args[0];
        String currHost = args[1];
        String targetRegionServer =args[2];
        System.out.println("currHost:" + currHost + " , targetRegionServer:"+ targetRegionServer);
        Path path = Paths.get(filePath);
        try {
            List<String> allLines = Files.readAllLines(path);
            Map<String, List<String>> hostRegionMap = buildRs2RegionMap(allLines);
            // getOrDefault gives an empty list for an unknown host, so nothing is printed;
            // currHost must equal the text before the first comma of the value field.
            List<String> regions = hostRegionMap.getOrDefault(currHost, new ArrayList<>());
            for (String region : regions) {
                System.out.println(" move '" + region + "', '" + targetRegionServer + "' ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String KEY_WORD = "column=info:sn";

    public static Map<String, List<String>> buildRs2RegionMap(List<String> lines) {
        Map<String, List<String>> map = new HashMap<>();
        boolean start = false;
        for (int i = 0; i < lines.size(); i++) {
            String lineTmp = lines.get(i).trim();
            AbstractMap.SimpleImmutableEntry<String, String> hostAndRegionPrefixKV = null;
            // The matched line sets start, and the same iteration consumes it by advancing i. The
            // following line is therefore taken as the rest of the name and is never parsed on its
            // own.
            if (lineTmp.contains(KEY_WORD)) {
                start = true;
                hostAndRegionPrefixKV = getHostAndRegionPrefix(lineTmp);
            }

            String regionEndFix = "";
            if (start) {
                i++;
                String nextLine = lines.get(i).trim();
                regionEndFix = nextLine.trim().replace(".", "");
                start = false;
            }
            String regionKey = "";
            if (hostAndRegionPrefixKV != null) {
                regionKey = hostAndRegionPrefixKV.getValue() + regionEndFix;
                String host = hostAndRegionPrefixKV.getKey();
                if (map.containsKey(host)) {
                    map.get(host).add(regionKey);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(regionKey);
                    map.put(host, list);
                }
            } else {
                // A line that neither matches nor is consumed as a continuation is only logged and
                // adds nothing to the map.
                System.out.println("===invalid line:" + lineTmp);
            }
        }
        return map;
    }

    public static AbstractMap.SimpleImmutableEntry<String, String> getHostAndRegionPrefix(String line) {
        System.out.println(line);
        String[] splitArr = line.split(" ");
        String regionKey = "";
        String hostAndTimestamp = "";
        for (int i = 0; i < splitArr.length; i++) {
            String tmp = splitArr[i].trim();
            if (i == 0) {
                // Token 0 is the row key, and the part after its first dot, with dots removed, is
                // the prefix: t1,,100.abc12 gives abc12. With no dot, indexOf is -1 and the whole
                // token is kept.
                regionKey = tmp.substring(tmp.indexOf(".") + 1).replace(".", "");
            }
            if (i == 3) {
                hostAndTimestamp = tmp.substring(tmp.indexOf("=") + 1);
            }
        }
        // Token 3 is the value field only when fields are separated by single spaces. For
        // value=host1,16020,5 the host is host1, and a value with no comma makes substring throw.
        String host = hostAndTimestamp.substring(0, hostAndTimestamp.indexOf(","));
        return new AbstractMap.SimpleImmutableEntry<>(host, regionKey);
    }

}
