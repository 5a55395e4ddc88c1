/*
 * Turns Bluetooth failures into Portuguese user-facing messages and scrubs raw system error text.
 * `systemDetail` masks device addresses, ids and URIs, flattens whitespace and caps the length.
 * `message` picks a text from the failed phase, an optional `TransferScope.Reason` and the
 * exception.
 */
package com.dranovio.virtualcard.bluetooth

import java.io.IOException

internal object BluetoothErrors {
    fun systemDetail(message: String?): String {
        // A null message becomes empty. The replacements run in order: six colon-separated hex
        // pairs such as AA:BB:CC:DD:EE:FF become [endereco], 8-4-4-4-12 hex ids become [id], and
        // http, content or file URIs up to the next whitespace become [uri]. CR, LF and tab then
        // become spaces. The 180-character cut comes last, so the placeholders count toward it.
        return message
            .orEmpty()
            .replace(Regex("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}"), "[endereco]")
            .replace(Regex("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), "[id]")
            .replace(Regex("(?i)(https?://|content://|file://)\\S+"), "[uri]")
            .replace(Regex("[\\r\\n\\t]"), " ")
            .take(180)
    }

    /**
     * Branches are tried top to bottom, so any matching reason wins over the exception type. For
     * example, an IOException with reason TIMEOUT gets the timeout text, not a connection text.
     */
    fun message(phase: String, reason: TransferScope.Reason?, error: Throwable): String = when {
        // The match is on the simple class name, so an exception class of that name from any
        // package hits this branch.
        error.javaClass.simpleName == "ForegroundServiceStartNotAllowedException" ->
            "O Android bloqueou a ativação em segundo plano. Abra a tela do cartão e toque em Ativar com o aplicativo visível."
        reason == TransferScope.Reason.TIMEOUT ->
            "Tempo esgotado em $phase. Confira visibilidade, pareamento e se o outro aparelho está aguardando. Se já estava salvando, confira a carteira."
        reason == TransferScope.Reason.BLUETOOTH_OFF ->
            "Bluetooth foi desligado. A operação foi encerrada; ligue-o pelo Android e tente novamente."
        reason == TransferScope.Reason.USER || reason == TransferScope.Reason.SERVICE_STOPPED ->
            "Operação encerrada. Se a gravação já começou, confira a carteira."
        error is SecurityException ->
            "Permissão Bluetooth indisponível. Autorize Dispositivos próximos; o editor e a carteira continuam disponíveis."
        // Only the "conexão" and "consulta" phases get the connect-and-pair hint. IOExceptions in
        // any other phase fall through to the interrupted-transfer text below.
        error is IOException && (phase == "conexão" || phase == "consulta") ->
            "Não foi possível conectar ao serviço. Confira se o outro aparelho está em Receber/Disponibilizar, confirme o pareamento nos dois celulares e tente novamente. O aparelho pode estar ocupado."
        error is IOException ->
            "Conexão interrompida em $phase, sem confirmação final. Confira a carteira antes de reenviar. Compartilhe o diagnóstico para investigar."
        else -> error.message ?: "Falha Bluetooth em $phase. Consulte o diagnóstico."
    }
}
