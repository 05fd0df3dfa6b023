package kr.go.dorbenia.fileservice;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 파일 I/O 서비스
 * <pre>
 * 풀경로 표기
 * * FolderPath only  : "/Downloads"
 * * FileName only    : "somefile.pdf"
 * * FolderPath+FileName : "/Downloads/somefile.pdf"
 * </pre>
 */
public interface FileService {
  /**
   * 폴더 생성
   *
   * @param folderPath 폴더 경로
   * @throws Exception 예외
   */
  void createFolder(String folderPath) throws Exception;

  /**
   * 폴더 삭제 (경로 하위의 모든 파일 및 폴더를 삭제합니다.)
   *
   * @param folderPath 폴더 경로
   * @throws Exception 예외
   */
  void deleteFolder(String folderPath) throws Exception;

  /**
   * 파일 저장
   *
   * @param file 파일
   * @throws Exception 예외
   */
  void saveFile(MultipartFile file) throws Exception;

  /**
   * 파일 저장
   *
   * @param folderPath 폴더 경로
   * @param file       파일
   * @throws Exception 예외
   */
  void saveFile(String folderPath, MultipartFile file) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @param file       파일
   * @throws Exception 예외
   */
  void saveAsFile(String folderPath, String fileName, MultipartFile file) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param filePath 파일 경로
   * @param file     파일
   * @throws Exception 예외
   */
  void saveAsFile(String filePath, MultipartFile file) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @param file       파일
   * @throws Exception 예외
   */
  void saveAsFile(String folderPath, String fileName, File file) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param filePath 파일 경로
   * @param file     파일
   * @throws Exception 예외
   */
  void saveAsFile(String filePath, File file) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @param inputStream       파일
   * @throws Exception 예외
   */
  void saveAsFile(String folderPath, String fileName, InputStream inputStream) throws Exception;

  /**
   * 다른 이름으로 파일 저장
   *
   * @param filePath 파일 경로
   * @param inputStream     파일
   * @throws Exception 예외
   */
  void saveAsFile(String filePath, InputStream inputStream) throws Exception;

  /**
   * 파일 다중 저장
   *
   * @param folderPath 폴더 경로
   * @param files      파일 목록 (key:파일이름, value: <code>MultipartFile</code> 인스턴스)
   * @return 저장된 파일정보 목록
   * @throws Exception 예외
   */
  ArrayList<SavedFileInfo> saveFiles(String folderPath, Map<String, MultipartFile> files) throws Exception;

  /**
   * 파일 삭제
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @return true:삭제완료, false:삭제되지 않음
   * @throws Exception 예외
   */
  boolean deleteFile(String folderPath, String fileName) throws Exception;

  /**
   * 파일 삭제
   *
   * @param filePath 파일 경로
   * @return true:삭제완료, false:삭제되지 않음
   * @throws Exception 예외
   */
  boolean deleteFile(String filePath) throws Exception;

  /**
   * 파일의 Byte[] 값 가져오기
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @return Byte[]
   * @throws Exception 예외
   */
  byte[] getBytes(String folderPath, String fileName) throws Exception;

  /**
   * 파일의 Byte[] 값 가져오기
   *
   * @param filePath 파일 경로
   * @return Byte[]
   * @throws Exception 예외
   */
  byte[] getBytes(String filePath) throws Exception;

  /**
   * 파일의 Inputstream 값 가져오기
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @return Inputstream
   * @throws Exception 예외
   */
  InputStream getInputStream(String folderPath, String fileName) throws Exception;

  /**
   * 파일의 Inputstream 값 가져오기
   *
   * @param filePath 파일 경로
   * @return Inputstream
   * @throws Exception 예외
   */
  InputStream getInputStream(String filePath) throws Exception;

  /**
   * 파일을 복사하기
   *
   * @param sourceFilePath 원본파일 경로
   * @param targetFilePath 대상파일 경로
   * @return true : 복사완료, false : 복사되지 않음
   * @throws Exception 예외
   */
  boolean copyFile(String sourceFilePath, String targetFilePath) throws Exception;

  /**
   * 파일을 이동하기
   *
   * @param sourceFilePath 원본파일 경로
   * @param targetFilePath 대상파일 경로
   * @throws Exception 예외
   */
  void moveFile(String sourceFilePath, String targetFilePath) throws Exception;

  /**
   * 파일 존재 확인
   *
   * @param folderPath 폴더 경로
   * @param fileName   파일 이름
   * @return true : 파일확인, false : 파일없음
   * @throws Exception 예외
   */
  boolean exists(String folderPath, String fileName) throws Exception;

  /**
   * 파일 존재 확인
   *
   * @param filePath 파일 경로
   * @return true : 파일확인, false : 파일없음
   * @throws Exception 예외
   */
  boolean exists(String filePath) throws Exception;
}
