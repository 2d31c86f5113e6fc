package com.norrovo.pos.thermal

import com.dantsu.escposprinter.connection.tcp.TcpConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Manager for TCP Ethernet printer functionality
 */
class ManagerTCP(private val eventEmitter: EventEmitter) {
    
    // Map to store printer-specific semaphores
    private val printerSemaphores = ConcurrentHashMap<String, Semaphore>()
    
    // Coroutine scope for TCP operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Gets a unique key for a printer based on host and port
     */
    private fun getConnectionKey(host: String, port: Int): String {
        return "$host:$port"
    }
    
    /**
     * Gets or creates a semaphore for a specific printer
     */
    private fun getSemaphore(key: String): Semaphore {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent jobs for one key always
        // share a single permit.
        return printerSemaphores.computeIfAbsent(key) { Semaphore(1) }
    }
    
    /**
     * Prints to a TCP printer with semaphore support
     */
    suspend fun print(
        host: String,
        port: Int,
        timeout: Int,
        printerUuid: String,
        jobUuid: String,
        printParams: PrintParams
    ) {
        val connectionKey = getConnectionKey(host, port)
        Helper.log("TCP: [print] Starting print job $jobUuid for printer $printerUuid ($connectionKey)")
        
        val semaphore = getSemaphore(connectionKey)
        
        // One permit per key means jobs for the same host and port print one at a time, while
        // different printers print in parallel. acquire suspends the job without blocking its
        // thread, and comes before the try so that only a permit that was taken is released.
        semaphore.acquire()
        try {
            Helper.log("TCP: [print] Acquired semaphore for $connectionKey")
            
            withContext(Dispatchers.IO) {
                // Create TCP connection
                val connection = TcpConnection(host, port, timeout)
                
                // The connection is closed whether printing succeeds or fails. Disconnect errors
                // are only logged, so they never replace the print outcome.
                try {
                    Helper.log("TCP: [print] Connecting to $connectionKey")
                    connection.connect()
                    
                    // Print using ThermalPrint
                    ThermalPrint.print(connection, printParams)
                    
                    Helper.log("TCP: [print] Print successful for job $jobUuid")
                    
                    // Emit success event
                    eventEmitter.emit(Consts.EVENT_PRINT_SUCCESS, mapOf(
                        "printerUuid" to printerUuid,
                        "jobUuid" to jobUuid
                    ))
                    
                } finally {
                    try {
                        connection.disconnect()
                    } catch (e: Exception) {
                        Helper.logWarn("TCP: Error disconnecting: ${e.message}")
                    }
                }
            }
            
        } catch (e: Exception) {
            Helper.logError("TCP: [print] Print failed for job $jobUuid", e)
            
            // Emit failure event
            eventEmitter.emit(Consts.EVENT_PRINT_FAILED, mapOf(
                "printerUuid" to printerUuid,
                "jobUuid" to jobUuid,
                "errorCode" to Helper.getErrorCodeFromException(e),
                "errorMessage" to (e.message ?: "Unknown error")
            ))
            
            throw e
        } finally {
            // This runs on every exit path, so the permit is returned after success, failure or
            // cancellation.
            semaphore.release()
            Helper.log("TCP: [print] Released semaphore for $connectionKey")
        }
    }
    
    /**
     * Tests connection to a TCP printer
     */
    suspend fun testConnection(host: String, port: Int, timeout: Int): Boolean {
        val connectionKey = getConnectionKey(host, port)
        Helper.log("TCP: Testing connection to $connectionKey")
        
        // Connection errors never escape this method; any failure comes back as false.
        return withContext(Dispatchers.IO) {
            try {
                val connection = TcpConnection(host, port, timeout)
                connection.connect()
                connection.disconnect()
                
                Helper.log("TCP: Connection test successful for $connectionKey")
                true
            } catch (e: Exception) {
                Helper.logError("TCP: Connection test failed for $connectionKey", e)
                false
            }
        }
    }
    
    /**
     * Cleanup resources
     */
    fun destroy() {
        Helper.log("TCP: Cleaning up resources")
        scope.cancel()
        // Later print calls create fresh semaphores for any key.
        printerSemaphores.clear()
    }
}
