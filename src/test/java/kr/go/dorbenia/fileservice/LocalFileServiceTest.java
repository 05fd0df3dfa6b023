/*
 * Checks LocalFileService against a temporary directory supplied by JUnit for each test. setUp
 * points folder at a "docs" subfolder that does not exist yet, so the tests also check that the
 * save methods create missing parent folders. The helpers upload, saved and read build every input
 * and read every result through the same service instance. The assertions pin down the local
 * contract: an existing file is never overwritten, a missing source raises FileNotFoundException,
 * and a blank folder or name is rejected before any disk access.
 */
package kr.go.dorbenia.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.go.dorbenia.fileservice.Exception.FileNameRequiredException;
import kr.go.dorbenia.fileservice.Exception.FilePathRequiredException;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

class LocalFileServiceTest {
    /**
     * JUnit creates a new test instance for each method by default, so each test gets its own
     * service.
     */
    private final FileService fileService = new LocalFileService();

    /**
     * The directory is new for each test and is removed afterwards, together with everything the
     * test wrote inside it.
     */
    @TempDir
    Path dir;

    private String folder;

    @BeforeEach
    void setUp() {
        // Plain string concatenation on Path.toString(), so the service receives a string path
        // with a forward slash, as callers would pass it.
        folder = dir + "/docs";
    }

    /**
     * The name serves as both the form field name and the original file name; only the original
     * name matters to the save methods.
     */
    private static MultipartFile upload(String name, String content) {
        return new MockMultipartFile(name, name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(fileService.getBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Returns the full path so that a test can pass it straight to copy, move or exists.
     */
    private String saved(String name, String content) throws Exception {
        fileService.saveAsFile(folder, name, upload(name, content));
        return folder + "/" + name;
    }

    @Test
    void createFolderMakesMissingParents() throws Exception {
        fileService.createFolder(dir + "/a/b/");
        assertTrue(Files.isDirectory(dir.resolve("a/b")));
    }

    @Test
    void deleteFolderRemovesItsFilesAndSubFolders() throws Exception {
        saved("a.txt", "a");
        fileService.saveAsFile(folder + "/sub/b.txt", upload("b.txt", "b"));
        fileService.deleteFolder(folder);
        assertFalse(Files.exists(dir.resolve("docs")));
    }

    @Test
    void saveFileKeepsTheUploadNameAndNeverOverwrites() throws Exception {
        // The original name carries a Windows-style folder, and only "hello.txt" is expected on
        // disk; the second save under the same name must leave "hello" in place.
        fileService.saveFile(folder, upload("C:\\up\\hello.txt", "hello"));
        fileService.saveFile(folder, upload("hello.txt", "second"));
        assertEquals("hello", read(folder + "/hello.txt"));
        // With no folder the upload goes to the working folder.
        String name = "saved-" + dir.getFileName() + ".txt";
        try {
            fileService.saveFile(upload(name, "here"));
            assertEquals("here", read(name));
        } finally {
            Files.deleteIfExists(Paths.get(name));
        }
    }

    @Test
    void saveAsFileStoresAnUploadAFileAndAStreamUnderTheGivenName() throws Exception {
        String source = saved("u1.txt", "upload");
        // This form takes the full target path, so the upload's own name "x.txt" plays no part.
        fileService.saveAsFile(folder + "/u2.txt", upload("x.txt", "upload"));
        fileService.saveAsFile(folder, "f1.txt", new File(source));
        fileService.saveAsFile(dir + "/files/f2.txt", new File(source));
        fileService.saveAsFile(dir + "/streams", "s1.txt", new ByteArrayInputStream("stream".getBytes(StandardCharsets.UTF_8)));
        fileService.saveAsFile(folder + "/s2.txt", new ByteArrayInputStream("stream".getBytes(StandardCharsets.UTF_8)));
        assertEquals("upload", read(folder + "/u2.txt"));
        assertEquals("upload", read(folder + "/f1.txt"));
        assertEquals("upload", read(dir + "/files/f2.txt"));
        assertEquals("stream", read(dir + "/streams/s1.txt"));
        assertEquals("stream", read(folder + "/s2.txt"));
    }

    @Test
    void saveFilesStoresEachNonEmptyUploadUnderAUniqueName() throws Exception {
        Map<String, MultipartFile> files = new LinkedHashMap<>();
        files.put("a", upload("a.txt", "first"));
        // A zero-byte upload is expected to be skipped, which is why only two results come back.
        files.put("empty", upload("empty.txt", ""));
        files.put("b", upload("C:\\up\\b.pdf", "second"));
        ArrayList<SavedFileInfo> saved = fileService.saveFiles(folder, files);
        assertEquals(2, saved.size());
        // Locally the returned folder path is the folder as given plus "/", not a normalised key.
        assertEquals(folder + "/", saved.get(1).getFolderPath());
        assertEquals("b.pdf", saved.get(1).getSourceFileName());
        assertEquals("pdf", saved.get(1).getFileType());
        assertEquals(6L, saved.get(1).getFileSize());
        assertTrue(saved.get(1).getSavedFileName().endsWith("_b.pdf"));
        assertEquals("first", read(folder + "/" + saved.get(0).getSavedFileName()));
        assertEquals("second", read(folder + "/" + saved.get(1).getSavedFileName()));
        // Exactly two entries in the folder shows that nothing was written for the empty upload.
        assertEquals(2, new File(folder).list().length);
    }

    @Test
    void deleteFileRemovesTheFile() throws Exception {
        saved("a.txt", "a");
        assertTrue(fileService.deleteFile(folder, "a.txt"));
        assertFalse(fileService.exists(folder, "a.txt"));
    }

    @Test
    void getBytesAndGetInputStreamReadTheFileAndReportAMissingOne() throws Exception {
        saved("a.txt", "content");
        assertEquals("content", new String(fileService.getBytes(folder, "a.txt"), StandardCharsets.UTF_8));
        try (InputStream in = fileService.getInputStream(folder, "a.txt")) {
            assertEquals("content", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        assertThrows(FileNotFoundException.class, () -> fileService.getBytes(folder + "/missing.txt"));
        // Asking for a stream on a folder rather than a file is expected to return null instead of
        // throwing.
        assertNull(fileService.getInputStream(folder));
    }

    @Test
    void copyFileCopiesButNeverOverwritesOrInventsASource() throws Exception {
        String source = saved("a.txt", "a");
        assertTrue(fileService.copyFile(source, folder + "/b.txt"));
        assertEquals("a", read(folder + "/b.txt"));
        assertTrue(fileService.exists(source));
        // A second copy to an existing target must throw instead of overwriting it.
        assertThrows(FileAlreadyExistsException.class, () -> fileService.copyFile(source, folder + "/b.txt"));
        assertThrows(FileNotFoundException.class, () -> fileService.copyFile(folder + "/missing.txt", folder + "/c.txt"));
    }

    @Test
    void moveFileMovesButNeverOverwrites() throws Exception {
        String source = saved("a.txt", "a");
        String other = saved("b.txt", "b");
        // Both files exist, so the move must fail and leave source and target unchanged; the
        // following move to a free name then succeeds.
        assertThrows(FileAlreadyExistsException.class, () -> fileService.moveFile(source, other));
        fileService.moveFile(source, folder + "/c.txt");
        assertFalse(fileService.exists(source));
        assertEquals("a", read(folder + "/c.txt"));
    }

    @Test
    void blankFolderOrFileNameIsRejected() {
        assertThrows(FilePathRequiredException.class, () -> fileService.createFolder(" "));
        // A bare file name with no folder part counts as a missing path.
        assertThrows(FilePathRequiredException.class, () -> fileService.saveAsFile("a.txt", upload("a.txt", "a")));
        assertThrows(FileNameRequiredException.class, () -> fileService.exists(dir.toString(), " "));
    }
}
