/*
 * Emails an issued NF-e to its customer. It makes sure the export directory exists, has the PDF
 * and XML exported from the note's stored XML text, and builds an HTML body from the issuing
 * company's address and the access key. It then sends that body, with both files attached, through
 * authenticated SMTP with STARTTLS. Every failure reaches the caller as MaximaException carrying
 * the underlying message.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class NotaFiscalEmail {

    public static void sendMail(NFeCabecalho nfe, 
            Configuracao conf) throws MaximaException {

        // The directory comes from the fileexport property and defaults to C:/Maxima/. File names
        // are appended directly to it, so the value has to end with a separator.
        String path = MaximaConfig.getInstance().getProperty("fileexport", "C:/Maxima/");
        try {
            MaximaFile.validaDiretorio(path);

        } catch (MaximaException ex) {
            throw new MaximaException(ex.getMessage());
        }

        // For number 12, the PDF is named 12- followed by the access key, its check digit and
        // -NFe.pdf. These same paths are read back as attachments further down, so the export has
        // to succeed first.
        String filePdf = path + nfe.getNumero() + "-" +  nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso() + "-NFe.pdf";
        String fileXml = path + nfe.getNumero() + "-" +  nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso() + "-NFe.xml";

        try {
            PrintReport.exportaPdfXml(nfe.getXmlTxt(), 
                filePdf, fileXml
            );

        } catch (MaximaException ex) {
            throw new MaximaException(ex.getMessage());
        }

        StringBuilder builder = new StringBuilder();
        // The body shows the company's name, its street, number and district, then postal code and
        // city/state, and last the full access key with its check digit.
        builder.append("<h3>").append(conf.getEmpresaNFe().getNome()).append("</h3>");
        builder.append("<p>")
            .append(conf.getEmpresaNFe().getEndereco()).append(" - ")
            .append(conf.getEmpresaNFe().getNumero()).append(" - ")
            .append(conf.getEmpresaNFe().getBairro())
            .append("</p>");
        builder.append("<p>")
            .append(conf.getEmpresaNFe().getCep()).append(" - ")
            .append(conf.getEmpresaNFe().getMunicipio().getNome()).append("/")
            .append(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla())
            .append("</p>").append(" <br/>");
        builder.append("<h2>ENVIO DE NFE EMITIDA</h2>");
        builder.append("<p>")
            .append("Chave de acesso: <b>")
            .append(nfe.getChaveAcesso()).append(nfe.getDigitoChaveAcesso())
            .append("</b></p>");
           
        // The configured account serves as both the SMTP login and the From address.
        final String username = conf.getEmail();
        final String password = conf.getEmailSenha();

        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", conf.getEmailHost());

        props.put("mail.smtp.port", conf.getEmailPorta());
        // Limits the TLS handshake to TLSv1.2.
        props.put("mail.smtp.ssl.protocols", "TLSv1.2");

        // The authenticator supplies the configured credentials whenever the session needs to log
        // in.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                });

        try {
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(username));
            // The customer's name becomes the display name. Encoding that name is what can raise
            // UnsupportedEncodingException.
            msg.addRecipient(Message.RecipientType.TO,
                    new InternetAddress(nfe.getCliente().getEmail(), 
                            nfe.getCliente().getNome()));

            msg.setSubject("Nota Fiscal Eletrônica: " + nfe.getNumero());

            DataSource sourceXML = new FileDataSource(fileXml);

            BodyPart messageBodyPartXML = new MimeBodyPart();
            messageBodyPartXML.setContent(builder.toString(), "text/html; charset=utf-8");
            messageBodyPartXML.setDataHandler(new DataHandler(sourceXML));
            messageBodyPartXML.setFileName(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso() + "-NFe.xml");

            DataSource sourcePDF = new FileDataSource(filePdf);

            BodyPart messageBodyPartPDF = new MimeBodyPart();
            messageBodyPartPDF.setContent(builder, "text/html; charset=utf-8");
            messageBodyPartPDF.setDataHandler(new DataHandler(sourcePDF));
            messageBodyPartPDF.setFileName(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso()+"-NFe.pdf");

            // Parts are added in this order: the HTML body, then the XML file, then the PDF file.
            Multipart multipart = new MimeMultipart();
            BodyPart corpo = new MimeBodyPart(); // o texto: nas partes acima o anexo (setDataHandler) substitui o setContent
            corpo.setContent(builder.toString(), "text/html; charset=utf-8");
            multipart.addBodyPart(corpo);
            multipart.addBodyPart(messageBodyPartXML);
            multipart.addBodyPart(messageBodyPartPDF);

            msg.setContent(multipart);

            // Sends the message using the session's host, port, TLS settings and authenticator.
            Transport.send(msg);

        } catch (AddressException e) {
            // Address errors and other messaging or encoding errors all produce the same prefixed
            // message.
            throw new MaximaException("Ops, falha ao enviar e-mail. "+e.getMessage());

        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MaximaException("Ops, falha ao enviar e-mail. "+e.getMessage());
        }
    }
}
