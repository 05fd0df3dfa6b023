/*
 * Stores, reads, copies, moves and deletes files on the local disk with java.nio and commons-io,
 * and keeps no state between calls. Overloads that take one full path split it into folder and
 * name with FilenameUtils, while folder-plus-name overloads append File.separator before joining,
 * so most calls end in a few core methods. The save methods never overwrite: if the target already
 * exists they return without writing. saveFiles gives each upload a UUID-prefixed name and reports
 * what was written as SavedFileInfo records.
 */
package kr.go.dorbenia.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import kr.go.dorbenia.fileservice.Exception.FileNameRequiredException;
import kr.go.dorbenia.fileservice.Exception.FilePathRequiredException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 로컬디스크용 파일 서비스
 */
public class LocalFileService implements FileService {

  @Override
  public void createFolder(String folderPath) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("folderPath is required!");
    }

    // 마지막 "/" 제거
    if (folderPath.endsWith("/")) {
      // Only one trailing "/" is removed, so "/a/b//" becomes "/a/b/", and a trailing Windows
      // separator is kept.
      folderPath = folderPath.substring(0, folderPath.length() - 1);
    }

    Path targetPath = Paths.get(folderPath);
    // createDirectories also makes any missing parents, so "/a/b/c" works even when "/a" is
    // absent.
    if (!Files.isDirectory(targetPath)) {
      Files.createDirectories(targetPath);
    }
  }

  @Override
  public void deleteFolder(String folderPath) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("folderPath is required!");
    }
    File folder = new File(folderPath);
    // A missing path, or a path that names a regular file, is left alone without an error.
    if (folder.isDirectory()) {
      // The folder must be emptied first because File.delete only removes empty folders.
      FileUtils.cleanDirectory(folder); // 폴더 아래 모든 파일 및 폴더 제거
      folder.delete(); // 폴더 제거
    }
  }

  @Override
  public void saveFile(MultipartFile file) throws Exception {
    // With no folder given, the upload goes to the working folder, where relative paths resolve.
    saveFile(".", file);
  }

  @Override
  public void saveFile(String folderPath, MultipartFile file) throws Exception {
    // getName drops any folder part the client sent, so "C:\tmp\a.pdf" and "/tmp/a.pdf" both
    // become "a.pdf". A null original name gives a null name, which the next call rejects with
    // FileNameRequiredException.
    saveAsFile(folderPath, FilenameUtils.getName(file.getOriginalFilename()), file);
  }

  @Override
  public void saveAsFile(String folderPath, String fileName, MultipartFile file) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    // A null or zero-byte upload writes nothing and raises no error.
    if (null != file && file.getSize() > 0) {
      // Create dir if it doesn't exist
      Path dir = Paths.get(folderPath);
      if (!Files.isDirectory(dir)) {
        Files.createDirectories(dir);
      }

      // parseFolderPath ensures a separator, so "/Downloads" plus "a.pdf" gives
      // "/Downloads/a.pdf".
      String targetFileUri = parseFolderPath(folderPath) + fileName;
      Path targetFilePath = Paths.get(targetFileUri);
      // An existing file is kept as it is, and the call still returns normally.
      if (!Files.exists(targetFilePath)) {
        File targetFile = new File(targetFileUri);
        file.transferTo(targetFile);
      }
    }
  }

  @Override
  public void saveAsFile(String filePath, MultipartFile file) throws Exception {
    // "/Downloads/a.pdf" splits into "/Downloads/" and "a.pdf". A bare "a.pdf" gives an empty
    // folder, which the next call rejects with FilePathRequiredException.
    String folderPath = FilenameUtils.getFullPath(filePath);
    String fileName = FilenameUtils.getName(filePath);
    saveAsFile(folderPath, fileName, file);
  }

  @Override
  public void saveAsFile(String folderPath, String fileName, File file) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    // The source must exist and hold at least one byte, otherwise nothing is copied.
    if (null != file && file.exists() && file.length() > 0) {
      if (!folderPath.endsWith(File.separator)) {
        folderPath = folderPath + File.separator;
      }

      // Create dir if it doesn't exist
      Path dir = Paths.get(folderPath);
      if (!Files.isDirectory(dir)) {
        Files.createDirectories(dir);
      }

      Path sourceFilePath = file.toPath();
      File targetFile = new File(folderPath + fileName);
      Path targetFilePath = targetFile.toPath();
      // As with uploads, an existing target is never replaced.
      if (!Files.exists(targetFilePath)) {
        Files.copy(sourceFilePath, targetFilePath);
      }
    }
  }

  @Override
  public void saveAsFile(String filePath, File file) throws Exception {
    String folderPath = FilenameUtils.getFullPath(filePath);
    String fileName = FilenameUtils.getName(filePath);
    saveAsFile(folderPath, fileName, file);
  }

  @Override
  public void saveAsFile(String folderPath, String fileName, InputStream inputStream) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    // Unlike the upload and File overloads, this one has no size check, so an empty stream still
    // creates a zero-length file.
    if (!folderPath.endsWith(File.separator)) {
      folderPath = folderPath + File.separator;
    }

    // Create dir if it doesn't exist
    Path dir = Paths.get(folderPath);
    if (!Files.isDirectory(dir)) {
      Files.createDirectories(dir);
    }

    File targetFile = new File(folderPath + fileName);
    Path targetFilePath = targetFile.toPath();
    if (!Files.exists(targetFilePath)) {
      // Only the output stream is closed here; the caller opened the input stream and must close
      // it.
      try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
        int read;
        byte[] bytes = new byte[1024];
        // Copies in 1024-byte chunks until read returns -1; a 2500-byte stream is written as 1024,
        // 1024 and 452 bytes.
        while ((read = inputStream.read(bytes)) != -1) {
          outputStream.write(bytes, 0, read);
        }
      }
    }
  }

  @Override
  public void saveAsFile(String filePath, InputStream inputStream) throws Exception {
    String folderPath = FilenameUtils.getFullPath(filePath);
    String fileName = FilenameUtils.getName(filePath);
    saveAsFile(folderPath, fileName, inputStream);
  }

  @Override
  public ArrayList<SavedFileInfo> saveFiles(String folderPath, Map<String, MultipartFile> files) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("folderPath is required!");
    }

    // The folder is computed once with a trailing separator, then used for every file and stored
    // in each result.
    String targetPath = parseFolderPath(folderPath);
    ArrayList<SavedFileInfo> savedFileInfos = new ArrayList<>();
    // Only the map's values are read; the keys play no part in the saved names.
    for (MultipartFile file : files.values()) {
      if (null != file && file.getSize() > 0) {
        String sourceFileName = FilenameUtils.getName(file.getOriginalFilename());
        // The random prefix keeps uploads with the same original name from colliding, so "a.pdf"
        // becomes "<uuid>_a.pdf" and the no-overwrite rule in saveAsFile does not drop the second
        // one.
        String savedFileName = UUID.randomUUID().toString() + "_" + sourceFileName;
        saveAsFile(targetPath, savedFileName, file);
        // The extension comes from the original name, so "report.final.pdf" gives "pdf". Null and
        // empty uploads are skipped, so the list can be shorter than the map, or empty.
        savedFileInfos.add(new SavedFileInfo(targetPath, savedFileName, sourceFileName,
            FilenameUtils.getExtension(sourceFileName), file.getContentType(), file.getSize()));
      }
    }
    return savedFileInfos;
  }

  @Override
  public boolean deleteFile(String folderPath, String fileName) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    if (!folderPath.endsWith(File.separator)) {
      folderPath = folderPath + File.separator;
    }

    return deleteFile(folderPath + fileName);
  }

  @Override
  public boolean deleteFile(String filePath) throws Exception {
    if (StringUtils.isBlank(filePath)) {
      throw new FilePathRequiredException("filePath is required!");
    }

    Path targetFilePath = Paths.get(filePath);
    // Returns false when nothing exists at the path. A folder that still has entries causes
    // DirectoryNotEmptyException instead of a deletion.
    return Files.deleteIfExists(targetFilePath);
  }

  @Override
  public byte[] getBytes(String folderPath, String fileName) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    if (!folderPath.endsWith(File.separator)) {
      folderPath = folderPath + File.separator;
    }

    return this.getBytes(folderPath + fileName);
  }

  @Override
  public byte[] getBytes(String filePath) throws Exception {
    if (StringUtils.isBlank(filePath)) {
      throw new FilePathRequiredException("filePath is required!");
    }

    byte[] bytes = null;
    Path targetFilePath = Paths.get(filePath);
    // A missing file raises FileNotFoundException rather than returning null.
    if (Files.exists(targetFilePath)) {
      bytes = Files.readAllBytes(targetFilePath);
    } else {
      throw new FileNotFoundException("File Not Found! : " + filePath);
    }

    return bytes;
  }

  @Override
  public InputStream getInputStream(String folderPath, String fileName) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("filePath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    if (!folderPath.endsWith(File.separator)) {
      folderPath = folderPath + File.separator;
    }

    return this.getInputStream(folderPath + fileName);
  }

  @Override
  public InputStream getInputStream(String filePath) throws Exception {
    if (StringUtils.isBlank(filePath)) {
      throw new FilePathRequiredException("filePath is required!");
    }

    InputStream fileInputStream = null;
    File targetFile = new File(filePath);
    // When the path is missing or names a folder, null is returned instead of an exception, so
    // callers must check for null and close any stream they get.
    if (targetFile.exists() && targetFile.isFile()) {
      fileInputStream = new FileInputStream(targetFile);
    }

    return fileInputStream;
  }

  @Override
  public boolean copyFile(String sourceFilePath, String targetFilePath) throws Exception {
    Path sourceFile = Paths.get(sourceFilePath);
    Path targetFile = Paths.get(targetFilePath);

    // Returns true or throws; false is never returned. Either a missing source or an existing
    // target raises an exception.
    if (Files.exists(sourceFile)) {
      if (!Files.exists(targetFile)) {
        Files.copy(sourceFile, targetFile);
        return true;
      } else {
        throw new FileAlreadyExistsException("targetFile is already exists! : " + targetFilePath);
      }
    } else {
      throw new FileNotFoundException("sourceFile is not found! : " + sourceFilePath);
    }
  }

  @Override
  public void moveFile(String sourceFilePath, String targetFilePath) throws Exception {
    Path sourceFile = Paths.get(sourceFilePath);
    Path targetFile = Paths.get(targetFilePath);

    if (Files.exists(sourceFile)) {
      // The target is checked first so that Files.move, called with no options, is only attempted
      // on a free path.
      if (!Files.exists(targetFile)) {
        Files.move(sourceFile, targetFile);
      } else {
        throw new FileAlreadyExistsException("targetFile is already exists! : " + targetFilePath);
      }
    } else {
      throw new FileNotFoundException("source file is not found! : " + sourceFilePath);
    }
  }

  @Override
  public boolean exists(String folderPath, String fileName) throws Exception {
    if (StringUtils.isBlank(folderPath)) {
      throw new FilePathRequiredException("folderPath is required!");
    }
    if (StringUtils.isBlank(fileName)) {
      throw new FileNameRequiredException("fileName is required!");
    }

    // Goes through parseFolderPath so a folder without a trailing separator still joins correctly
    // with the name.
    Path path = Paths.get(parseFolderPath(folderPath) + fileName);
    return Files.exists(path);
  }

  @Override
  public boolean exists(String filePath) throws Exception {
    if (StringUtils.isBlank(filePath)) {
      throw new FilePathRequiredException("filePath is required!");
    }

    Path path = Paths.get(parseFilePath(filePath));
    if (Files.isDirectory(path)) {
    }

    // Files.exists is true for folders as well as files, so a folder path also returns true.
    return Files.exists(path);
  }

  /**
   * Blank input is returned as it is; otherwise one separator is added if missing, so "/Downloads"
   * becomes "/Downloads/" and "/Downloads/" is unchanged.
   */
  private String parseFolderPath(String folderPath) {
    if (StringUtils.isBlank(folderPath)) {
      return folderPath;
    }

    if (!folderPath.endsWith(File.separator)) {
      folderPath = folderPath + File.separator;
    }

    return folderPath;
  }

  private String parseFilePath(String filePath) {
    if (StringUtils.isBlank(filePath)) {
      return filePath;
    }

    return filePath;
  }
}
