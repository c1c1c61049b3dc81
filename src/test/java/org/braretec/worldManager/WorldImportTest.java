/*
 * Drives the world import, delete and restore commands through a TestServer rooted in a temporary
 * folder, and checks the console text, the files left on disk and the loaded worlds. Each test
 * sets up world folders, ZIP files or trash entries before starting the server, then runs commands
 * in order. Replies checked with endsWith straight after run arrive at once. Import, quarantine
 * and restore work finishes later, so those results are waited for with awaitOutput or await
 * before asserting.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldImportTest {
    /**
     * JUnit gives each test a new empty directory, which is passed to TestServer.start; worlds,
     * the trash folder and plugins/WorldManager live beneath it.
     */
    @TempDir
    File dir;

    /**
     * Writes a ZIP into the plugin's drop folder, where the import command looks up ZIP names;
     * each entry path becomes a small file holding the text data, so the content only makes the
     * entries non-empty.
     */
    private void zip(String name, String... entries) throws Exception {
        // mkdirs also succeeds quietly when the folder exists, so one test can call zip several
        // times.
        File drop = new File(dir, "plugins/WorldManager/drop");
        drop.mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(drop, name)))) {
            for (String e : entries) {
                zos.putNextEntry(new ZipEntry(e));
                zos.write("data".getBytes());
                zos.closeEntry();
            }
        }
    }

    @Test
    void importFolderShowsProgressAndRegisters() throws Exception {
        new File(dir, "old/region").mkdirs();
        Files.writeString(new File(dir, "old/level.dat").toPath(), "seed=5\n");
        try (TestServer s = TestServer.start(dir)) {
            // The second import is given before the first finishes and must be refused, not
            // queued; at that moment the console ends with the first import's start message and
            // the refusal.
            s.run("world import old NETHER").run("world import old");
            assertTrue(s.output().endsWith("Importing world old...\nAn import of old is already running.\n"), s.output());
            s.awaitOutput("Imported world old (NETHER)");
            // The NETHER argument must reach both the loaded world and the plugin's registry
            // entry.
            assertEquals(World.Environment.NETHER, Bukkit.getWorld("old").getEnvironment());
            assertEquals(World.Environment.NETHER, s.plugin().getRegistry().get("old").getEnvironment());
            // Once imported the world is loaded, so a repeat import is refused at once.
            s.run("world import old");
            assertTrue(s.output().endsWith("That world is already loaded.\n"));
        }
    }

    @Test
    void zipWithOneTopFolderIsExtractedAndLoaded() throws Exception {
        // Both entries sit under one top folder, castle-main; the test expects them moved up into
        // a folder named after the ZIP without .zip, with no castle-main folder left inside.
        zip("castle.zip", "castle-main/level.dat", "castle-main/region/r.0.0.mca");
        try (TestServer s = TestServer.start(dir)) {
            s.run("world import castle.zip").awaitOutput("Imported world castle (NORMAL)");
            assertTrue(new File(dir, "castle/level.dat").isFile());
            assertTrue(new File(dir, "castle/region/r.0.0.mca").isFile());
            assertFalse(new File(dir, "castle/castle-main").exists());
            assertNotNull(Bukkit.getWorld("castle"));
        }
    }

    @Test
    void importWithoutLevelDatOrOntoAnExistingFolderIsRefused() throws Exception {
        // empty.zip holds no level.dat; taken.zip holds one, but a folder named taken already
        // exists; junk is a folder with neither level.dat nor region/; nothing.zip is never
        // written.
        zip("empty.zip", "readme.txt");
        new File(dir, "taken").mkdirs();
        zip("taken.zip", "level.dat");
        new File(dir, "junk").mkdirs();
        try (TestServer s = TestServer.start(dir)) {
            s.run("world import empty.zip").awaitOutput("No level.dat found in empty.");
            // The name clash is reported at once, before any extraction, so endsWith works without
            // waiting.
            s.run("world import taken.zip");
            assertTrue(s.output().endsWith("A folder named taken already exists.\n"));
            // A bare folder is checked in the background, so its failure arrives later and names
            // both missing parts.
            s.run("world import junk").awaitOutput("Import of junk failed. Not a valid world folder: missing level.dat and region/");
            s.run("world import nothing.zip");
            assertTrue(s.output().endsWith("ZIP file not found: nothing.zip\n"));
            // The refused empty.zip import leaves no world loaded under that name.
            assertNull(Bukkit.getWorld("empty"));
        }
    }

    @Test
    void deleteQuarantinesAndRestoreBringsTheWorldBack() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Deleting a loaded world is refused with a pointer to unload.
            s.run("world create moon").run("world delete moon");
            assertTrue(s.output().endsWith("Unload moon first: /world unload moon\n"));
            // The 120-minute notice comes first; the world folder is zipped into trash shortly
            // after, which the await below waits for.
            s.run("world unload moon").run("world delete moon").awaitOutput("will be deleted in 120 minutes.");
            File trash = new File(dir, "trash");
            s.await(() -> trash.list().length == 1);
            String zip = trash.list()[0];
            // Quarantine ZIP names are the world name, @, eight digits, an underscore, six digits
            // and .zip.
            assertTrue(zip.matches("moon@\\d{8}_\\d{6}\\.zip"), zip);
            assertFalse(new File(dir, "moon").exists());

            s.run("world restore " + zip).awaitOutput("Restored moon from quarantine.");
            assertTrue(new File(dir, "moon/level.dat").isFile());
            // A second restore of the same ZIP is refused because the first restore brought the
            // folder back.
            s.run("world restore " + zip);
            assertTrue(s.output().endsWith("A folder named moon already exists.\n"));
            s.run("world import moon").awaitOutput("Imported world moon");
            // With moon now loaded, the reply is the loaded message and not the folder clash, so
            // the loaded check comes first.
            s.run("world restore " + zip);
            assertTrue(s.output().endsWith("World moon is loaded.\n"));
        }
    }

    @Test
    void restoreOfATrashedFolderWithAutoImport() throws Exception {
        // A trash entry can also be a plain folder; its level.dat makes it importable.
        new File(dir, "trash/sun@20260101_000000").mkdirs();
        Files.writeString(new File(dir, "trash/sun@20260101_000000/level.dat").toPath(), "seed=1\n");
        // The extra text is YAML config that turns on import after restore.
        try (TestServer s = TestServer.start(dir, "options:\n  auto_import_after_restore: true\n")) {
            // ../etc must not reach outside the trash folder; it is answered as having no match.
            s.run("world restore sun@20260101_000000").run("world restore ../etc");
            // The restore reply still suggests the import command with auto import on; the import
            // itself then follows in the background.
            assertTrue(s.output().contains("Restored sun. Import it with /world import sun\nNothing in trash matches ../etc.\n"), s.output());
            s.awaitOutput("Imported world sun (NORMAL)");
        }
    }
}
