# Stand-in dongle profile for DynamicDrive (with or without the HUD stand-in): each test once.
# time(s) speed(km/h) rpm state; the car stands between the runs, a run starts on the minute.
vin=WVWZZZ1KZAW000777
protocol=1
fuel=petrol
displacement=1984
power=162
coolant=90
0    0    0     off
2    0    850   on
# acceleration and quarter mile: 0-100 km/h in 8 s, then on to 140 (1/4 mile at about 17 s)
60   0    850   on
68   100  5500  on
78   140  5000  on
90   140  4000  on
# deceleration: braking from 140 to standstill at about 9.7 m/s2
94   0    850   on
120  0    850   on
# elasticity 80-120 km/h: rolling at 60, then 60-130 in 14 s
130  60   2000  on
140  60   2000  on
154  130  4500  on
160  130  4000  on
170  0    850   on
# challenge: the lights run about 10 s after the start is tapped; stand until 200, then go
200  0    850   on
210  100  5500  on
220  100  3500  on
230  0    850   on
240  0    0     off
