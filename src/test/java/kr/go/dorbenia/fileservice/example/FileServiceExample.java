/*
 * Runs every FileService operation once against the backend chosen by the first argument and
 * prints each result to the console. The calls go in order: create a folder, save single and
 * multiple uploads and a stream, check for a file and read it, copy, move and delete a file, then
 * delete the whole folder, so each later step depends on files written by the earlier ones.
 */
package kr.go.dorbenia.fileservice.example;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.go.dorbenia.fileservice.FileService;
import kr.go.dorbenia.fileservice.LocalFileService;
import kr.go.dorbenia.fileservice.MinioFileService;
import kr.go.dorbenia.fileservice.S3FileService;
import kr.go.dorbenia.fileservice.SavedFileInfo;

import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

/**
 * 사용 예제
 * <pre>
 * local FOLDER
 * s3    ENDPOINT ACCESS_KEY SECRET_KEY BUCKET
 * minio ENDPOINT ACCESS_KEY SECRET_KEY BUCKET
 * </pre>
 */
public class FileServiceExample {

    public static void main(String[] args) throws Exception {
        FileService fileService;
        // Only the local backend gets a base folder; for object storage "/docs" is used as a key,
        // starting from the bucket root.
        String base = "";
        if ("local".equals(args[0])) {
            fileService = new LocalFileService();
            base = args[1];
        } else if ("s3".equals(args[0])) {
            // S3 is built with its constructor and a fixed region, while the next branch shows the
            // getInstance().init form.
            fileService = new S3FileService("us-east-1", args[1], args[2], args[3], args[4]);
        } else {
            // Any first argument other than "local" or "s3" falls through to MinIO.
            fileService = MinioFileService.getInstance().init(args[1], args[2], args[3], args[4]);
        }
        String folder = base + "/docs";

        fileService.createFolder(folder);
        System.out.println("createFolder " + folder);

        fileService.saveFile(folder, upload("hello.txt", "Hello, file service!"));
        System.out.println("saveFile " + folder + "/hello.txt");

        Map<String, MultipartFile> files = new LinkedHashMap<>();
        files.put("a", upload("a.txt", "first"));
        files.put("b", upload("b.pdf", "second"));
        // saveFiles gives each upload a new stored name, so the full path printed is the folder
        // path joined with that name.
        for (SavedFileInfo info : fileService.saveFiles(folder, files)) {
            System.out.println("saveFiles " + info.getFolderPath() + info.getSavedFileName() + " (" + info.getSourceFileName()
                    + ", " + info.getFileType() + ", " + info.getContentType() + ", " + info.getFileSize() + " bytes)");
        }

        fileService.saveAsFile(folder, "note.txt", new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8)));
        System.out.println("saveAsFile " + folder + "/note.txt");

        System.out.println("exists " + folder + "/hello.txt : " + fileService.exists(folder, "hello.txt"));
        System.out.println("getBytes " + folder + "/hello.txt : " + new String(fileService.getBytes(folder, "hello.txt"), StandardCharsets.UTF_8));
        // Prints true when the copy succeeded; copy.txt is then the source of the move on the next
        // line.
        System.out.println("copyFile hello.txt -> copy.txt : " + fileService.copyFile(folder + "/hello.txt", folder + "/copy.txt"));
        fileService.moveFile(folder + "/copy.txt", folder + "/moved.txt");
        System.out.println("moveFile copy.txt -> moved.txt : " + fileService.exists(folder + "/moved.txt"));
        System.out.println("deleteFile " + folder + "/note.txt : " + fileService.deleteFile(folder, "note.txt")
                + ", exists : " + fileService.exists(folder, "note.txt"));

        // Removes every file written above, so the final exists check is expected to print false.
        fileService.deleteFolder(folder);
        System.out.println("deleteFolder " + folder + ", hello.txt exists : " + fileService.exists(folder, "hello.txt"));
    }

    private static MultipartFile upload(String name, String content) {
        return new MockMultipartFile(name, name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }
}
