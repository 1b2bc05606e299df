package interpretador;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// Parte privada do interpretador: comandos diretos do EV3 por um canal Bluetooth (SPP)
public class IntPrivadoEV3_2018
{
	// Comandos diretos
	private static final int COMANDO_DIRETO_COM_RESPOSTA = 0x00;
	private static final int RESPOSTA_OK = 0x02;
	private static final int GLOBAL = 0x60;
	private static final int CAMADA = 0;
	private static final int TODOS_MOTORES = 0x0F;
	private static final int ERRO = -2;

	// Códigos de operação
	private static final int OUTPUT_STOP = 0xA3;
	private static final int OUTPUT_SPEED = 0xA5;
	private static final int OUTPUT_START = 0xA6;
	private static final int OUTPUT_CLR_COUNT = 0xB2;
	private static final int OUTPUT_GET_COUNT = 0xB3;
	private static final int SOUND = 0x94;
	private static final int TONE = 0x01;
	private static final int INPUT_DEVICE = 0x99;
	private static final int GET_TYPEMODE = 0x05;
	private static final int INPUT_READSI = 0x9D;

	// Canal de comunicação
	private String endereco;
	private StreamConnection ligacao;
	private DataInputStream entrada;
	private OutputStream saida;
	private int contador = 0;

	// Procurar o robot entre os dispositivos já conhecidos
	public boolean ProcuraDeviceRemoto(String nome)
	{
		try
		{
			RemoteDevice[] dispositivos = LocalDevice.getLocalDevice().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);
			if(dispositivos != null)
				for(RemoteDevice d : dispositivos)
					if(d.getFriendlyName(false).equals(nome))
					{
						endereco = d.getBluetoothAddress();
						return true;
					}
			System.out.println("O robot " + nome + " não está entre os dispositivos conhecidos!");
		}
		catch(IOException e)
		{
			System.out.println("Bluetooth indisponível: " + e.getMessage());
		}
		return false;
	}

	// Abrir o canal com o robot
	public boolean Open()
	{
		try
		{
			ligacao = (StreamConnection) Connector.open("btspp://" + endereco + ":1");
			entrada = ligacao.openDataInputStream();
			saida = ligacao.openOutputStream();
			return true;
		}
		catch(IOException e)
		{
			System.out.println("Erro ao abrir o canal: " + e.getMessage());
			return false;
		}
	}

	// Fechar o canal
	public void Close()
	{
		try
		{
			entrada.close();
			saida.close();
			ligacao.close();
		}
		catch(IOException e)
		{
			System.out.println("Erro ao fechar o canal: " + e.getMessage());
		}
	}

	// Ligar motor
	public void on(int motor, int vel)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_SPEED, CAMADA, motor, vel);
		operacao(c, OUTPUT_START, CAMADA, motor);
		enviar(c, 0);
	}

	// Ligar dois motores
	public void on(int motor1, int vel1, int motor2, int vel2)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_SPEED, CAMADA, motor1, vel1);
		operacao(c, OUTPUT_SPEED, CAMADA, motor2, vel2);
		operacao(c, OUTPUT_START, CAMADA, motor1 | motor2);
		enviar(c, 0);
	}

	// Mover: o motor de porto menor roda a velExt, o outro a percRodaExt % dessa velocidade
	public void mover(int motores, int velExt, int percRodaExt)
	{
		int motorExt = Integer.lowestOneBit(motores);
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_SPEED, CAMADA, motorExt, velExt);
		operacao(c, OUTPUT_SPEED, CAMADA, motores - motorExt, velExt * percRodaExt / 100);
		operacao(c, OUTPUT_START, CAMADA, motores);
		enviar(c, 0);
	}

	// Parar motores com travão
	public void off(int motores)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_STOP, CAMADA, motores, 1);
		enviar(c, 0);
	}

	// Parar motores sem travão
	public void floatt(int motores)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_STOP, CAMADA, motores, 0);
		enviar(c, 0);
	}

	// Limpar as contagens de todos os motores
	public void resetAll()
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_CLR_COUNT, CAMADA, TODOS_MOTORES);
		enviar(c, 0);
	}

	// Ler a contagem de um motor
	public int tacometro(int motor)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_GET_COUNT, CAMADA, Integer.numberOfTrailingZeros(motor));
		c.write(GLOBAL | 0);
		ByteBuffer r = enviar(c, 4);
		return r == null ? ERRO : r.getInt();
	}

	// Ler as contagens de dois motores
	public int[] tacometros(int motor1, int motor2)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, OUTPUT_GET_COUNT, CAMADA, Integer.numberOfTrailingZeros(motor1));
		c.write(GLOBAL | 0);
		operacao(c, OUTPUT_GET_COUNT, CAMADA, Integer.numberOfTrailingZeros(motor2));
		c.write(GLOBAL | 4);
		ByteBuffer r = enviar(c, 8);
		if(r == null)
			return new int[] {ERRO, ERRO};
		return new int[] {r.getInt(), r.getInt()};
	}

	// Emitir um tom
	public void playSound(int nivelSonoro, int frequencia, int duracao)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, SOUND, TONE, nivelSonoro, frequencia, duracao);
		enviar(c, 0);
	}

	// Ler sensor de toque
	public int sensorToque(int sensor)
	{
		return (int) lerSI(sensor);
	}

	// Ler bússola
	public int sensorBussola(int sensor)
	{
		return (int) lerSI(sensor);
	}

	// Ler sensor de luz
	public float sensorLuz(int sensor)
	{
		return lerSI(sensor);
	}

	// Ler ultra sons
	public float sensorUS(int sensor)
	{
		return lerSI(sensor);
	}

	// Obter tipo e modo do sensor num porto
	public byte[] getTipoModo(int porto)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, INPUT_DEVICE, GET_TYPEMODE, CAMADA, porto);
		c.write(GLOBAL | 0);
		c.write(GLOBAL | 1);
		ByteBuffer r = enviar(c, 2);
		if(r == null)
			return new byte[] {ERRO, ERRO};
		return new byte[] {r.get(), r.get()};
	}

	// Ler o valor SI de um porto, no tipo e modo atuais
	private float lerSI(int porto)
	{
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		operacao(c, INPUT_READSI, CAMADA, porto, 0, -1);
		c.write(GLOBAL | 0);
		ByteBuffer r = enviar(c, 4);
		return r == null ? ERRO : r.getFloat();
	}

	// Escrever um código de operação e os seus parâmetros constantes
	private void operacao(ByteArrayOutputStream c, int codigo, int... parametros)
	{
		c.write(codigo);
		for(int p : parametros)
		{
			if(p >= -31 && p <= 31)
			{
				c.write(p & 0x3F);
				continue;
			}
			int bytes = p >= Byte.MIN_VALUE && p <= Byte.MAX_VALUE ? 1 : p >= Short.MIN_VALUE && p <= Short.MAX_VALUE ? 2 : 4;
			c.write(bytes == 4 ? 0x83 : 0x80 | bytes);
			for(int i = 0; i < bytes; i++)
				c.write(p >> 8 * i);
		}
	}

	// Enviar um comando direto e ler a resposta; devolve as variáveis globais, ou null se falhar
	private synchronized ByteBuffer enviar(ByteArrayOutputStream operacoes, int globais)
	{
		try
		{
			int tamanho = operacoes.size() + 5;
			contador++;
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			int[] cabecalho = {tamanho, tamanho >> 8, contador, contador >> 8, COMANDO_DIRETO_COM_RESPOSTA, globais, globais >> 8};
			for(int b : cabecalho)
				c.write(b);
			operacoes.writeTo(c);
			saida.write(c.toByteArray());
			saida.flush();
			byte[] resposta = new byte[entrada.readUnsignedByte() | entrada.readUnsignedByte() << 8];
			entrada.readFully(resposta);
			if(resposta[2] != RESPOSTA_OK)
				throw new IOException("o robot recusou o comando " + contador);
			return ByteBuffer.wrap(resposta).order(ByteOrder.LITTLE_ENDIAN).position(3);
		}
		catch(IOException e)
		{
			System.out.println("Erro de comunicação com o robot: " + e.getMessage());
			return null;
		}
	}
}
