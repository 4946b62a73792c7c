/*
 * Tests three command-line move-script builders by writing HBase shell scan dumps into a JUnit
 * temporary directory, running each builder's main method and checking what it prints. Every test
 * writes a dump with write, runs the program through run, which points System.out at a buffer and
 * then restores it, and keeps only the printed lines that start with " move " by calling moves.
 * HBaseMoveHelperV1 also writes a script file into the working directory, named from its host and
 * target arguments, and the test reads that file back. The last test calls hostAndRegionMap
 * directly on prepared row cells.
 */
package com.demo.dp.data.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class MoveScriptTest {

    @TempDir
    Path dir;

    /** An info:sn scan: header, three rows whose row keys wrap onto the next line, footer. */
    private Path snDump() throws Exception {
        // The expected results join the tail of a row key after its last dot with the wrapped next
        // line minus its final dot: "aa11" and "bb22." become "aa11bb22".
        return write("sn.txt",
                "ROW                  COLUMN+CELL",
                " t1,,16.aa11 column=info:sn, timestamp=17, value=h1,16020,5",
                " bb22.",
                " t1,k,16.cc33 column=info:sn, timestamp=17, value=h2,16020,5",
                " dd44.",
                " t2,,16.ee55 column=info:sn, timestamp=17, value=h1,16020,5",
                " ff66.",
                "3 row(s) in 0.0100 seconds");
    }

    @Test
    void buildMoveScriptMovesTheJoinedRegionNamesOfOneHost() throws Throwable {
        // Host h1 holds the first and third rows, so two moves are expected in dump order, and the
        // h2 row is left out.
        String out = run(() -> BuildMoveScript.main(new String[] {snDump().toString(), "h1", "h3,16020,9"}));
        assertEquals(Arrays.asList(" move 'aa11bb22', 'h3,16020,9' ", " move 'ee55ff66', 'h3,16020,9' "), moves(out));
    }

    @Test
    void buildMoveScriptV1MovesOneHostAndReportsAHostWithoutRegions() throws Throwable {
        String dump = snDump().toString();
        String out = run(() -> BuildMoveScriptV1.main(new String[] {dump, "h2", "h3,16020,9"}));
        assertEquals(Collections.singletonList(" move 'cc33dd44', 'h3,16020,9' "), moves(out));

        // No value in the dump names h9, so the run must print the null-map message and no moves.
        out = run(() -> BuildMoveScriptV1.main(new String[] {dump, "h9", "h3,16020,9"}));
        assertTrue(out.contains("host:h9hostRegionMap is null"), out);
        assertEquals(Collections.emptyList(), moves(out));
    }

    @Test
    void hbaseMoveHelperV1PrintsAndWritesTheMovesAndRejectsNoInput() throws Throwable {
        Path dump = write("meta.txt",
                "ROW                  COLUMN+CELL",
                " t1,,16.aa11. column=info:regioninfo, timestamp=17, value={ENCODED => aa11, NAME => 't1,,16.aa11.', STARTKEY => ''}",
                " t1,,16.aa11. column=info:server, timestamp=17, value=h1:16020",
                " t1,k,16.cc33. column=info:regioninfo, timestamp=17, value={ENCODED => cc33, NAME => 't1,k,16.cc33.', STARTKEY => 'k'}",
                " t1,k,16.cc33. column=info:server, timestamp=17, value=h2:16020",
                "2 row(s) in 0.0100 seconds");
        // Both scripts land in the working directory, not the temporary one, so the finally block
        // deletes them even when an assertion fails.
        Path script = Paths.get("./h1:16020-moveh3,16020,9.txt");
        Path emptyScript = Paths.get("./h9:16020-moveh3,16020,9.txt");
        try {
            String out = run(() -> HBaseMoveHelperV1.main(new String[] {dump.toString(), "h1:16020", "h3,16020,9"}));
            List<String> expected = Collections.singletonList(" move 'aa11', 'h3,16020,9' ");
            assertEquals(expected, moves(out));
            assertEquals(expected, Files.readAllLines(script));

            // Host h9:16020 owns no region, but the file must still exist and be empty, because
            // readAllLines throws when the file is missing.
            out = run(() -> HBaseMoveHelperV1.main(new String[] {dump.toString(), "h9:16020", "h3,16020,9"}));
            assertEquals(Collections.emptyList(), moves(out));
            assertEquals(Collections.emptyList(), Files.readAllLines(emptyScript));
        } finally {
            Files.deleteIfExists(script);
            Files.deleteIfExists(emptyScript);
        }

        // With no arguments the program must print the error text and nothing else.
        assertEquals("====> error invalid input", run(() -> HBaseMoveHelperV1.main(new String[0])).trim());
    }

    @Test
    void hostAndRegionMapKeepsLastNonBlankValuesAndFilesRowsWithoutServerUnderEmptyHost() {
        // Row r1 has both a server and an sn cell, yet the expected key is "h1:16020", so the host
        // comes from info:server; r2 has no server cell and is filed under the empty host.
        Map<String, List<String>> rows = new HashMap<>();
        rows.put("r1", Arrays.asList(
                "info:regioninfo, timestamp=1, value={ENCODED => aa11, NAME => 'r1'}",
                "info:server, timestamp=1, value=h1:16020",
                "info:sn, timestamp=1, value=h1,16020,5"));
        rows.put("r2", Collections.singletonList(
                "info:regioninfo, timestamp=1, value={ENCODED => bb22, NAME => 'r2'}"));

        Map<String, List<String>> expected = new HashMap<>();
        expected.put("h1:16020", Collections.singletonList("aa11"));
        expected.put("", Collections.singletonList("bb22"));
        assertEquals(expected, HBaseMoveHelperV1.hostAndRegionMap(rows));
    }

    private Path write(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), Arrays.asList(lines));
    }

    private static String run(Executable program) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, and UTF-8 matches the decoding used on the buffer below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            program.execute();
        } finally {
            // Restoring in finally keeps a throwing program from leaving System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> moves(String out) {
        // The pattern \R matches any line break, so both \n and \r\n output split into the same
        // lines.
        return Arrays.stream(out.split("\\R")).filter(line -> line.startsWith(" move ")).collect(Collectors.toList());
    }
}
