/*
 * Wraps a robot command channel in a public API of motor, sensor, sound and connection calls, each
 * forwarded to ip. The constructor creates ip and shows an information window only when the
 * current month falls in the configured window. Otherwise it shows a red notice window and leaves
 * ip null. Each public command except Terminar first raises haProcess through haViolacaoAndPrint,
 * then validates its arguments, calls ip only if canalOK passes, and clears haProcess on every
 * exit path. OpenEV3 must succeed before any other command reaches ip, because canalAtivo starts
 * false.
 */
import interpretador.IntPrivadoEV3_2018;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class InterpretadorEV3
{
	// Constantes públicas
	public static final int OUT_A = 1;
	public static final int OUT_B = 2;
	public static final int OUT_C = 4;
	public static final int OUT_D = 8;
	public static final int OUT_AB = 3;
	public static final int OUT_AC = 5;
	public static final int OUT_AD = 9;
	public static final int OUT_BC = 6;
	public static final int OUT_BD = 10;
	public static final int OUT_CD = 12;

	/**
	 * Sensor ports are zero-based indices 0 to 3, unlike the bit-valued motor constants.
	 */
	public static final int S_1 = 0;
	public static final int S_2 = 1;
	public static final int S_3 = 2;
	public static final int S_4 = 3;

	// Parte Privada
	private IntPrivadoEV3_2018 ip;	

	// Periodo de validade da versao
	private final int mesInicial = 2;
	private final int mesFinal = 9;
	private final int ano = 2022;


	/**
	 * dataValida is set by noPrazo in the constructor. canalAtivo is true only between a
	 * successful OpenEV3 and the next CloseEV3. Both must hold for canalOK to let a command reach
	 * ip.
	 */
	private boolean dataValida;
	private boolean canalAtivo;
	/**
	 * haProcess flags that a public command is in progress. haViolacaoAndPrint sets it and each
	 * command clears it before returning.
	 */
	private AtomicBoolean haProcess = new AtomicBoolean(false);


	// Construtor
	public InterpretadorEV3()
	{
		// Outside the window, ip stays null and canalAtivo and dataValida stay false, so commands
		// stop at canalOK or at the dataValida test in OpenEV3 and never touch ip.
		if(noPrazo())
		{
			showAutor();
			canalAtivo = false;
			ip = new IntPrivadoEV3_2018();
		}
	}

	// Verificar data correcta
	protected boolean dataCorreta()
	{
	    // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. For example, March yields 2 + 1
	    // = 3, which is accepted because 3 lies between mesInicial and mesFinal, as long as the
	    // year also equals ano.
	    Calendar c = Calendar.getInstance(); // Now
		int anoo = c.get(Calendar.YEAR);
		int mes = c.get(Calendar.MONTH) + 1;
		if(mes >= mesInicial && mes <= mesFinal && anoo == ano)
			return true;
		return false;
	}

	// A versao esta OK?
	protected boolean noPrazo()
	{
	    // The result is kept in dataValida so that canalOK and OpenEV3 reuse it instead of reading
	    // the clock again.
	    dataValida = dataCorreta();
		if(!dataValida)
		{
			String[] assinatura =
			{
				"Versão Fora do Prazo de Validade",
				"Contactar Professor Rui Costa",
				"rcosta@escola.example",
				"Instituto Superior de Engenharia de Lisboa",
				"Departamento de Engenharia Electrónica, Computadores e Telecomunicações",
				"Rua do Exemplo 1, Lisboa"
			};
			// The window is built the same way as in showAutor but with a red panel. No close
			// operation is set, so Swing's default only hides the frame when it is closed.
			JFrame fAutor = new JFrame();
			fAutor.setTitle("Classe InterpretadorEV3_2022 © Rui Costa");
			JPanel pAutor = new JPanel();
			pAutor.setBackground(Color.RED);
			fAutor.add("Center", pAutor);
			JTextArea textAutor = new JTextArea("");
			textAutor.setColumns(40);
			textAutor.setLineWrap(true);
			// The row count matches the number of lines, so pack sizes the area to hold them all,
			// wrapping words at 40 columns.
			textAutor.setRows(assinatura.length);
			textAutor.setWrapStyleWord(true);
			textAutor.setAlignmentX(Component.CENTER_ALIGNMENT);
			textAutor.setEditable(false);
			for(int i = 0; i < assinatura.length; i++)
				textAutor.append(assinatura[i] + "\n");
			pAutor.add(textAutor);
			fAutor.pack();
			fAutor.setVisible(true);
			fAutor.toFront();
			return false;
		}
		return true;
	}

	// Assinatura do Autor
	protected void showAutor()
	{
		String[] assinatura =
		{
			"Interpretador de Comandos via Bluetooth para o Robot Lego Mindstorms ",
			"Professor Rui Costa",
			"rcosta@escola.example",
			"Instituto Superior de Engenharia de Lisboa",
			"Departamento de Engenharia Electrónica, Computadores e Telecomunicações",
			"Rua do Exemplo 1, Lisboa"
		};
		JFrame fAutor = new JFrame();
		fAutor.setTitle("Classe InterpretadorEV3_2022 © Rui Costa");
		JPanel pAutor = new JPanel();
		fAutor.add("Center", pAutor);
		JTextArea textAutor = new JTextArea("");
		textAutor.setColumns(40);
		textAutor.setLineWrap(true);
		textAutor.setRows(assinatura.length);
		textAutor.setWrapStyleWord(true);
		textAutor.setAlignmentX(Component.CENTER_ALIGNMENT);
		textAutor.setEditable(false);
		for(int i = 0; i < assinatura.length; i++)
			textAutor.append(assinatura[i] + "\n");
		pAutor.add(textAutor);
		fAutor.pack();
		fAutor.setVisible(true);
		fAutor.toFront();
	}
	
	// Verifica se o Canal de Comunicacao esta Ativo
	private boolean canalOK()
	{
		// When this fails, commands skip ip, print the message, and return their default values.
		if(canalAtivo && dataValida)
			return true;
		System.out.println("Canal de comunicação não estabelecido. Ligue ao robot!");
		return false;
	}

	// Ligar Motores
	public void OnFwd(int motores, int velExt, int percRodaExt)
	{
		// The result is ignored, so an overlap with another command is only printed and execution
		// continues.
		haViolacaoAndPrint("OnFwd(motores, velExt, percRodaExt)");
		// Checks run in argument order and stop at the first failure, which prints its own
		// message. haProcess is cleared before returning so the next command does not report an
		// overlap.
		if(!parserDoisMotores(motores, "OnFwd(motores, velExt, percRodaExt)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(velExt, "OnFwd(motores, velExt, percRodaExt)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserPercentagem(percRodaExt, "OnFwd(motores, velExt, percRodaExt)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.mover(motores, velExt, percRodaExt);
		haProcess.set(false);			
	}

	// Ligar Dois Motores
	public void OnFwd(int motor1, int vel1, int motor2, int vel2)
	{
		haViolacaoAndPrint("OnFWD(motor1, vel1, motor2, vel2)");
		if(!parserMotor(motor1, "OnFWD(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel1, "OnFWD(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserMotor(motor2, "OnFWD(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel2, "OnFWD(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.on(motor1, vel1, motor2, vel2);
		haProcess.set(false);
	}

	// Ligar Motor
	public void OnFwd(int motor, int vel)
	{
		haViolacaoAndPrint("OnFWD(motor, vel)");
		if(!parserMotor(motor, "OnFWD(motor, vel)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel, "OnFWD(motor, vel)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.on(motor, vel);
		haProcess.set(false);
	}

	// Ligar Motores invertendo o sentido de rotacao
	public void OnRev(int motor1, int vel1, int motor2, int vel2)
	{
		haViolacaoAndPrint("OnRev(motor1, vel1, motor2, vel2)");
		if(!parserMotor(motor1, "OnRev(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel1, "OnRev(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserMotor(motor2, "OnRev(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel2, "OnRev(motor1, vel1, motor2, vel2)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.on(motor1, -vel1, motor2, -vel2);
		haProcess.set(false);
	}

	// Ligar Motor invertendo o sentido de rotaçao
	public void OnRev(int motor, int vel)
	{
		haViolacaoAndPrint("OnRev(motor, vel)");
		if(!parserMotor(motor, "OnRev(motor, vel)"))
		{
			haProcess.set(false);
			return;
		}
		if(!parserVelocidade(vel, "OnRev(motor, vel)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.on(motor, -vel);
		haProcess.set(false);
	}

	// Resetar Motores
	public void ResetAll()
	{
		haViolacaoAndPrint("ResetAll()");
		if(canalOK())
			ip.resetAll();
		haProcess.set(false);
	}

	// Ler Motor
	public int RotationCount(int motor)
	{
		// -2 is returned when the motor id fails validation or the channel is not open.
		int r = -2;
		haViolacaoAndPrint("RotationCount(motor)");
		if(!parserMotor(motor, "RotationCount(motor)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = ip.tacometro(motor);
		haProcess.set(false);
		return r;
	}
	
	// Ler Dois Motores
	public int[] RotationCount(int motor1, int motor2)
	{
		// Both elements stay -2 unless the channel call replaces the whole array.
		int[] r = {-2, -2};
		haViolacaoAndPrint("RotationCount(motor1, motor2)");
		if(!parserMotor(motor1, "RotationCount(motor1, motor2)"))
		{
			haProcess.set(false);
			return r;
		}
		if(!parserMotor(motor2, "RotationCount(motor1, motor2)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = ip.tacometros(motor1, motor2);
		haProcess.set(false);
		return r;
	}

	// Parar Motores
	public void Off(int motores)
	{
		haViolacaoAndPrint("Off(motores)");
		if(!parserMotores(motores, "Off(motores)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.off(motores);
		haProcess.set(false);
	}

	// Desligar Motores
	public void Float(int motores)
	{
		haViolacaoAndPrint("Float(motores)");
		if(!parserMotores(motores, "Float(motores)"))
		{
			haProcess.set(false);
			return;
		}
		if(canalOK())
			ip.floatt(motores);
		haProcess.set(false);
	}

	// Emitir Sons
	public void Play(int nivelSonoro, int frequencia, int duracao)
	{
		haViolacaoAndPrint("Play(nivel, frequencia, duracao)");
		if(canalOK())
			ip.playSound(nivelSonoro, frequencia, duracao);
		haProcess.set(false);
	}

	// Ler Bussola
	public int SensorCompass(int sensor)
	{
		int r = -2;
		haViolacaoAndPrint("SensorCompass(sensor)");
		if(!parserSensor(sensor, "SensorCompass(sensor)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = ip.sensorBussola(sensor);
		haProcess.set(false);
		return r;
	}

	// Ler Toque
	public int SensorTouch(int sensor)
	{
		int r = -2;
		haViolacaoAndPrint("SensorTouch(sensor)");
		if(!parserSensor(sensor, "SensorTouch(sensor)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = ip.sensorToque(sensor);
		haProcess.set(false);
		return r;
	}

	// Ler Sensor de Luz
	public int SensorLight(int sensor)
	{
		int r = -2;
		haViolacaoAndPrint("SensorLight(sensor)");
		if(!parserSensor(sensor, "SensorLight(sensor)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = (int) ip.sensorLuz(sensor);
		haProcess.set(false);
		return r;
	}

	// Ler Ultra Sons
	public int SensorUS(int sensor)
	{
		int r = -2;
		haViolacaoAndPrint("SensorUS(sensor)");
		if(!parserSensor(sensor, "SensorUS(sensor)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = (int)(ip.sensorUS(sensor) + 0.5); // arredonda para o inteiro mais próximo
		haProcess.set(false);
		return r;
	}

	// Obter Tipo de Sensor e Modo
	public byte[] GetTypeMode(int porto) 
	{
		// The -2 bytes are returned when the port is invalid or the channel is closed.
		byte[] r = {-2, -2};
		haViolacaoAndPrint("GetTypeMode(porto)");
		if(!parserSensor(porto, "GetTypeMode(porto)"))
		{
			haProcess.set(false);
			return r;
		}
		if(canalOK())
			r = ip.getTipoModo(porto);
		haProcess.set(false);
		return r;
	}

	// Abrir Canal Bluetooth
	public boolean OpenEV3(String s)
	{
		haViolacaoAndPrint("OpenEV3(string)");
		if(!parserString(s, "OpenEV3(string)"))
		{
			haProcess.set(false);
			return false;
		}
		// A connection is attempted only while closed. Because && short-circuits, Open runs only
		// after ProcuraDeviceRemoto succeeds. An already open channel just returns true.
		if(dataValida && !canalAtivo)
			canalAtivo = ip.ProcuraDeviceRemoto(s) && ip.Open();
		haProcess.set(false);
		return canalAtivo;
	}

	// Fechar Canal Bluetooth
	public void CloseEV3()
	{
		haViolacaoAndPrint("CloseEV3()");
		if(canalOK())
			ip.Close();
		// canalAtivo is cleared even when canalOK failed, so a later OpenEV3 tries to connect
		// again.
		canalAtivo = false;
		haProcess.set(false);
	}

	// Terminar
	public void Terminar()
	{
		// Terminar does not claim haProcess itself. CloseEV3 does so when the channel is open, and
		// CloseEV3 has already cleared canalAtivo.
		if(canalOK())
		{
			CloseEV3();
			canalAtivo = false;
		}
		adormecer(250);
		// The process ends with status 0 on every path, after a 250 ms pause.
		System.exit(0);
	}

	// Adormecer
	private void adormecer(long millis)
	{
	    // An interruption only ends the pause early, and the interrupt status is not restored.
	    try { Thread.sleep(millis); }
		catch (InterruptedException e){}
	}
	
	// Verificadores
	
	// Parser Motor
	private boolean parserMotor(int p, String nome)
	{
		// Exactly one motor bit is accepted, so a pair value such as OUT_AB = 3 is rejected.
		if(p == OUT_A || p == OUT_B || p == OUT_C || p == OUT_D)
			return true;
		System.out.println(nome + "- Erro: Identificação do motor ilegal!");
		return false;
	}
	
	// Parser Motores
	private boolean parserMotores(int p, String nome)
	{
		// The ten accepted values are the four single motors and the six two-motor sums. Three- or
		// four-motor sums such as 7 or 15 fail.
		if(p == OUT_A || p == OUT_B || p == OUT_C || p == OUT_D
			 || p == OUT_AB || p == OUT_AC || p == OUT_AD
			 || p == OUT_BC || p == OUT_BD || p == OUT_CD)
			return true;
		System.out.println(nome + "- Erro: Identificação de motor ou motores ilegal!");
		return false;
	}
	
	// Parser Dois Motores
	private boolean parserDoisMotores(int p, String nome)
	{
		// Only the six two-motor sums pass, so the three-argument OnFwd always addresses a pair.
		if(p == OUT_AB || p == OUT_AC || p == OUT_AD
			 || p == OUT_BC || p == OUT_BD || p == OUT_CD)
			return true;
		System.out.println(nome + "- Erro: Identificação de dois motores ilegal!");
		return false;
	}
	
	// Parser Velocidade Motores
	private boolean parserVelocidade(int v, String nome)
	{
		// Both bounds are inclusive, and 0 is accepted.
		if(v >= -100 && v <= 100)
			return true;
		System.out.println(nome + "- Erro: Velocidade ilegal!");
		return false;
	}

	// Parser Percentagem
	private boolean parserPercentagem(int p, String nome)
	{
		// 0 and 100 are both accepted.
		if(p >= 0 && p <= 100)
			return true;
		System.out.println(nome + "- Erro: Percentagem ilegal!");
		return false;
	}

	// parser Sensores
	private boolean parserSensor(int s, String nome)
	{
		if(s == S_1 || s == S_2 || s == S_3 || s == S_4)
			return true;
		System.out.println(nome + "- Erro: Identificação do porto é ilegal!");
		return false;
	}
	
	// parser string
	private boolean parserString(String s, String nome)
	{
		// A null name passes this check, as does any name of up to 16 characters, so a
		// 17-character name is rejected.
		if(s == null || s.length() <= 16)
			return true;
		System.out.println(nome + "A string " + s + " só pode conter 16 caracteres.");
		return false;
	}
	
	// Exclusão Mútua
	private boolean haViolacaoAndPrint(String s)
	{
		// getAndSet returns true only when another command set the flag and has not cleared it
		// yet. The flag is true afterwards in either case, and the caller clears it when it
		// finishes.
		if(haProcess.getAndSet(true)) // atualiza para true e verifica valor ANTERIOR
		{
			System.out.println("Exclusão mútua desrespeitada no método " + s + "!");
			return true;
		}
		return false;
	}
}
