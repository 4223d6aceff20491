package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Platform access to sockets, datagrams and local files.
 *
 */
interface FileSocketFactory
{
    /**
     * Возвращает значение, указывающее, является ли соединение открытым или закрытым.
     *
     * @return <b>true</b> если соединение открыто, и <b>false</b> как закрыто.
     */
    public abstract boolean isOpen(DatagramSocket socket);

    /**
     * Задает размер буфера входящего сообщения.
     * 
     * @param socket Socket для получения сообщения.
     * @param size Размер буфера сообщений.
     */
    public abstract void setSocketReceiveBuffer(Socket socket, int size)
        throws SocketException;

    /**
     * Задает размер исходящего буфера.
     * 
     * @param socket Socket для отправки сообщения.
     * @param size Размер буфера сообщений.
     */
    public abstract void setSocketSendBuffer(Socket socket, int size)
        throws SocketException;

    /**
     * Создает и возвращает DatagramSocket для заданного адреса.
     *
     * @param remoteAddress Адрес хоста.
     * @param port Порт.
     * @param blocking Режим блокировки.
     *
     * @return DatagramSocket.
     */
    public abstract DatagramSocket createDatagramSocket(
        InetAddress remoteAddress, int port, boolean blocking)
        throws IOException;

    /**
     * Устанавливает соединение с хостом.
     *
     * @param socket DatagramSocket для соединения.
     * @param remoteAddress Адрес хоста, для подключения.
     * @param port Порт, для подключения.
     */
    public abstract void connectDatagramSocket(
        DatagramSocket socket, InetAddress remoteAddress, int port)
        throws IllegalArgumentException, SecurityException;

    /**
     * Задает размер буфера входящего сообщения.
     * 
     * @param socket DatagramSocket должен быть использован для получения сообщения.
     * @param size Размер буфера сообщений.
     */
    public abstract void setDatagramReceiveBuffer(
        DatagramSocket socket, int size)
        throws SocketException;

    /**
     * Задает размер исходящего буфера.
     * 
     * @param socket DatagramSocket должен быть использован для отправки сообщения.
     * @param size Размер буфера сообщений.
     */
    public abstract void setDatagramSendBuffer(DatagramSocket socket, int size)
        throws SocketException;

    /**
     * Устанавливает данные буфера для этой дейтаграммы.
     *
     * @param packet DatagramPacket.
     * @param buffer байтовый массив с данными.
     * @param start количество байтов смещения.
     * @param length количество байтов в дейтаграмме.
     */
    public abstract void setPacketData(
        DatagramPacket packet, byte[] buffer, int start, int length);

    /**
     * Возвращает временный каталог платформы.
     *
     * @return File, представленный временным каталогом.
     */
    public abstract File getTempDirectory() throws ProviderException;

    /**
     * Возвращает файл с указанием полного пути.
     *
     * @param fileName Полный путь к файлу.
     *
     * @return File.
     */
    public abstract File getFile(String fileName) throws ProviderException;

    /**
     * Возвращает список файлов.
     *
     * @return Массив объектов {@link File}.
     */
    public abstract File[] listFiles();

    /**
     * Открыть файл для чтения / записи.
     *
     * @param fileName Наименование файла для открытия.
     * @param offset Смещение открытия.
     *
     * @return RandomAccessFile.
     */
    public abstract RandomAccessFile openRandomAccessFile(
        String fileName, long offset)
        throws IOException;
}
