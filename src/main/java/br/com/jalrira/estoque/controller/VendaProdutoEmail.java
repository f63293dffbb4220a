/*
 * Sends a sale's PDF, already exported to disk, as an attachment to the customer's e-mail through
 * the SMTP server set in the configuration. sendMail first checks the configuration, the customer
 * e-mail and the file, and throws MaximaException with a warning before any connection is opened.
 * It then builds an HTML body (a default one when none is given), an authenticated session and a
 * two-part message, and sends it. Mail and encoding failures are rewrapped into MaximaException,
 * so callers handle a single exception type.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.VendaProduto;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envia o pedido (PDF já exportado em arquivoPdf) para o e-mail do cliente,
 * pelo servidor SMTP da configuração.
 */
public class VendaProdutoEmail {

    public static void sendMail(VendaProduto vendaProduto, String arquivoPdf, Configuracao conf, String textoHtml)
            throws MaximaException {

        // senEmailValido alone decides whether the settings are usable. The e-mail, host and port
        // are trimmed further down without null checks of their own.
        if (!conf.senEmailValido()) {
            throw new MaximaException("AVISO: Configuração de e-mail incompleta (servidor, porta, e-mail e senha).");
        }
        // A sale without a customer yields null here, so a missing customer and a blank e-mail end
        // in the same warning.
        String emailCliente = vendaProduto.getCliente() == null ? null : vendaProduto.getCliente().getEmail();
        if (emailCliente == null || emailCliente.trim().isEmpty()) {
            throw new MaximaException("AVISO: E-mail não cadastrado para o cliente.");
        }
        // The path is made absolute so the not-found message shows the full location. The file
        // name later becomes the attachment name.
        File arquivo = new File(arquivoPdf).getAbsoluteFile();
        if (!arquivo.exists()) {
            throw new MaximaException("AVISO: Arquivo do pedido não encontrado: " + arquivo.getPath());
        }

        String empresa = conf.getNomeEmpresa() == null ? "" : conf.getNomeEmpresa();
        // A blank textoHtml counts as absent. The default body shows the company name, the phone
        // only when it is non-empty, and the order id in bold; id 15 gives "...<b>15</b>.".
        String corpo = textoHtml;
        if (corpo == null || corpo.trim().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("<h3>").append(empresa).append("</h3>");
            if (conf.getTelefoneEmpresa() != null && !conf.getTelefoneEmpresa().isEmpty()) {
                builder.append("<p>Fone: ").append(conf.getTelefoneEmpresa()).append("</p>");
            }
            builder.append("<p>Segue em anexo o pedido <b>").append(vendaProduto.getId()).append("</b>.</p>");
            corpo = builder.toString();
        }

        final String username = conf.getEmail().trim();
        final String password = conf.getEmailSenha();

        // Authentication is on, STARTTLS is requested and TLS is limited to 1.2. The Authenticator
        // below supplies the configured e-mail and password whenever the server asks.
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", conf.getEmailHost().trim());
        props.put("mail.smtp.port", conf.getEmailPorta().trim());
        props.put("mail.smtp.ssl.protocols", "TLSv1.2");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        try {
            Message msg = new MimeMessage(session);
            // The sender is the login account itself, with the company name as display name. UTF-8
            // keeps accented names intact, and its UnsupportedEncodingException is caught below.
            // As an example, with id 15 and company "Loja" the subject is "Pedido: 15 - Loja"; an
            // empty company drops the suffix.
            msg.setFrom(new InternetAddress(username, empresa, "UTF-8"));
            msg.addRecipient(Message.RecipientType.TO,
                    new InternetAddress(emailCliente.trim(), vendaProduto.getCliente().getNome(), "UTF-8"));
            ((MimeMessage) msg).setSubject("Pedido: " + vendaProduto.getId() + (empresa.isEmpty() ? "" : " - " + empresa), "UTF-8");

            MimeBodyPart texto = new MimeBodyPart();
            texto.setContent(corpo, "text/html; charset=utf-8");

            MimeBodyPart anexo = new MimeBodyPart();
            anexo.setDataHandler(new DataHandler(new FileDataSource(arquivo)));
            anexo.setFileName(arquivo.getName());

            // The body part goes first and the attachment second, so clients show the HTML text
            // with the PDF attached.
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(texto);
            multipart.addBodyPart(anexo);
            msg.setContent(multipart);

            Transport.send(msg);
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MaximaException("Ops, falha ao enviar e-mail. " + e.getMessage());
        }
    }
}
